/*
 * Drives MainActivity and the subscription flow under Robolectric against the test database that
 * TestSupport seeds. Helpers build dates relative to today, open the renew sheet from the menu and
 * select spinner entries in a way that truly fires their listeners. Tests check the expiry prompt,
 * the checkout extras for a package, plan activation after payment, map types, employee markers
 * and their info dialog, the device location button with its listener lifecycle, logout and the
 * renew pricing listeners.
 */
package com.telmeza.office.Manager

import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.firebase.auth.FirebaseAuth
import com.telmeza.office.Manager.TestSupport.COMPANY
import com.telmeza.office.Manager.TestSupport.company
import com.telmeza.office.Manager.TestSupport.get
import com.telmeza.office.Manager.TestSupport.idle
import com.telmeza.office.Manager.TestSupport.mainActivity
import com.telmeza.office.Manager.TestSupport.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Returns today moved by offset days in the given pattern; for example offset 1 gives tomorrow
     * as yyyyMMdd, matching how the app stores its expiry fields.
     */
    private fun day(offset: Int, pattern: String = "yyyyMMdd"): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, offset)
        return SimpleDateFormat(pattern, Locale.getDefault()).format(c.time)
    }

    private fun renewSheet(main: MainActivity): Dialog {
        shadowOf(main).clickMenuItem(R.id.renewsubscription)
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * AdapterView fires its selection listener from layout, and posts it when the change happens
     * inside layout. The view is therefore laid out before and after setSelection, and idle then
     * runs the posted callback.
     */
    private fun pick(spinner: Spinner, label: String) {
        layout(spinner.rootView)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        layout(spinner.rootView)
        idle()
    }

    private fun layout(root: View) {
        // A 1080 wide exact and at most 1920 tall measure gives the dialog real sizes, so the
        // spinner can lay out its selection.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    }

    @Test
    fun expiryCheckOpensTheRenewSheetFromTheExpiryDayOn() {
        company(expiry = day(1))
        mainActivity()
        assertNull(ShadowDialog.getLatestDialog())
        put("users/${FirebaseAuth.getInstance().currentUser!!.uid}/expirerealtime", day(0))
        mainActivity()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.spinnersubs) != null)
    }

    @Test
    fun renewRefusesThePromptAndChecksOutThePackageWithItsLimit() {
        company()
        put("Pricing", mapOf("1Mo" to 10, "3Mo" to 25, "6Mo" to 45))
        val main = mainActivity()
        val sheet = renewSheet(main)
        pick(sheet.findViewById(R.id.spinnersubs), "Choose a Subscription Package")
        sheet.findViewById<Button>(R.id.buysubsnew).performClick()
        assertEquals("Choose a subscription Package Please", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        pick(sheet.findViewById(R.id.spinnersubs), "Yearly with Attendance Feature")
        pick(sheet.findViewById(R.id.spinner2), "Employee Limit 50")
        sheet.findViewById<Button>(R.id.buysubsnew).performClick()
        val checkout = shadowOf(main).nextStartedActivity
        assertEquals(CheckoutActivityJava::class.java.name, checkout.component!!.className)
        assertEquals("207", checkout.getStringExtra("money"))
        assertEquals("Yearly", checkout.getStringExtra("Packagename"))
        assertEquals("YES", checkout.getStringExtra("type"))
        assertEquals(50, checkout.getIntExtra("limit", 0))
    }

    @Test
    fun confirmationAfterAnApprovedPaymentActivatesThePlan() {
        company()
        val intent = Intent().putExtra("companyFid", COMPANY).putExtra("Packagename", "Monthly").putExtra("money", "13")
            .putExtra("type", "NO").putExtra("limit", 5)
        val checkout = Robolectric.buildActivity(CheckoutActivityJava::class.java, intent).setup().get()
        // The next charge is approved in advance, so tapping Pay takes the paid branch of the
        // callback.
        cardpayment.CardPayments.approveNextChargeForTest()
        checkout.findViewById<Button>(R.id.pay).performClick()
        idle()
        // Confirmation is built from the intent that checkout started, so it receives the same
        // extras.
        val confirmation = Robolectric.buildActivity(Confirmation::class.java, shadowOf(checkout).nextStartedActivity).setup().get()
        idle()
        val plan = get("RegisteredCompanies/$COMPANY") as Map<*, *>
        assertEquals("NO", plan["type"])
        // The limit is read back from the database as a Long, so the expected value is 5L.
        assertEquals(5L, plan["limit"])
        assertEquals(day(30), plan["beforeexpirydate"])
        assertEquals(day(31), plan["expiredate"])
        assertEquals(day(31, "dd/MM/yyyy"), plan["expirerealtime"])
        assertEquals(MainActivity::class.java.name, shadowOf(confirmation).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuItemsSetTheMapType() {
        company()
        val main = mainActivity()
        val types = mapOf(R.id.satellite_map to GoogleMap.MAP_TYPE_SATELLITE, R.id.terrain_map to GoogleMap.MAP_TYPE_TERRAIN,
            R.id.hybrid_map to GoogleMap.MAP_TYPE_HYBRID, R.id.normal_map to GoogleMap.MAP_TYPE_NORMAL)
        for ((item, type) in types) {
            shadowOf(main).clickMenuItem(item)
            assertEquals(type, main.gmap!!.mapType)
        }
    }

    /**
     * In these tests the map fragment's view holds one TextView per marker, and its text is the
     * marker title.
     */
    private fun markers(main: MainActivity): List<TextView> {
        val map = main.supportFragmentManager.findFragmentById(R.id.fragment)!!.requireView() as ViewGroup
        return (0 until map.childCount).map { map.getChildAt(it) as TextView }
    }

    @Test
    fun allEmployeesOnTheMapAndAMarkerOpensTheirInformation() {
        company()
        // an employee who never shared a position is left off the map
        put("users/e3", mapOf("uid" to "e3", "name" to "Cara Full", "companyname" to COMPANY))
        val main = mainActivity()
        main.findViewById<View>(R.id.faball).performClick()
        idle()
        val labels = markers(main)
        assertEquals(listOf("My Position : ", "Asha Full", "Ben Full\nStaff :0700Ben"), labels.map { it.text.toString() })

        labels[2].performClick()
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Employee: Ben Full is not on Work/offline", info.findViewById<TextView>(R.id.availableop).text.toString())
        assertEquals("0700Ben", info.findViewById<EditText>(R.id.phnty).text.toString())
        // the Geocoder finds no address here
        assertEquals("None", info.findViewById<TextView>(R.id.placename11).text.toString())
        info.findViewById<Button>(R.id.calluser).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0700Ben", dial.dataString)
    }

    @Test
    fun fabWithAKnownLocationPlacesTheDeviceAndShowsItsAddress() {
        company()
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = 1 })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val main = controller.get()
        // a newer fix that no update told the screen of
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.6; longitude = -0.2; time = 2 })
        main.findViewById<View>(R.id.fab).performClick()
        idle()
        assertEquals(listOf("This Device : "), markers(main).map { it.text.toString() }.distinct())
        assertEquals(listOf(51.6, -0.2), listOf(main.ll.latitude, main.ll.longitude))
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("My Location : ", sheet.findViewById<TextView>(R.id.myaddress).text.toString())
        // one location listener however often the screen asks, and none once it is gone
        assertEquals(1, shadowOf(manager).locationUpdateListeners.size)
        controller.pause().stop().destroy()
        assertEquals(0, shadowOf(manager).locationUpdateListeners.size)
    }

    @Test
    fun logoutSignsOutAndOpensTheLogin() {
        company()
        val main = mainActivity()
        // Any System.exit during logout is turned into a SecurityException that is caught, so the
        // test JVM keeps running. checkPermission allows everything else, and the manager is
        // removed in finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            shadowOf(main).clickMenuItem(R.id.logout)
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun pricingListenerFillsTheLimitsAndItemListenerKeepsThePick() {
        company()
        put("Pricing", (listOf(1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100)).associate { "person$it" to it * 2 })
        val main = mainActivity()
        val sheet = renewSheet(main)
        // Ref.ObjectRef boxes are what the listeners write into, so the test can read what each
        // one stored.
        val item = Ref.ObjectRef<String>()
        val persons = List(12) { Ref.ObjectRef<String>() }
        val picked = Ref.ObjectRef<String>()
        val packages = sheet.findViewById<Spinner>(R.id.spinnersubs)
        val pricing = ShowRenewPricingListener(main, item, persons[0], persons[1], persons[2], persons[3],
            persons[4], persons[5], persons[6], persons[7], persons[8], persons[9], persons[10], persons[11])
        // the spinner hands its own selection to the listener
        fun choose(listener: AdapterView.OnItemSelectedListener, spinner: Spinner, label: String) {
            val at = (0 until spinner.count).first { spinner.getItemAtPosition(it) == label }
            // The listener is called directly with the spinner's own position and id, as the
            // spinner would call it.
            listener.onItemSelected(spinner, View(main), at, at.toLong())
            idle()
        }

        choose(pricing, packages, "Yearly")
        assertEquals(listOf("2", "10", "20", "40", "60", "80", "100", "120", "140", "160", "180", "200"), persons.map { it.element })
        assertEquals(12, main.dropdown2.count)
        choose(ShowRenewItem1Listener(picked), main.dropdown2, "Employee Limit 50")
        assertEquals("Employee Limit 50", picked.element)

        // Returning to the placeholder package empties dropdown2 down to its single Select Package
        // first entry.
        choose(pricing, packages, "Choose a Subscription Package")
        assertEquals(listOf("Select Package first"), (0 until main.dropdown2.count).map { main.dropdown2.getItemAtPosition(it) })
    }
}
