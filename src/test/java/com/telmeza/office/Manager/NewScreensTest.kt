/*
 * Robolectric tests that drive single screens through their views, then check the latest toast,
 * the next started activity and whether the screen finishes. Sign-in and card-payment answers are
 * posted to the main looper, so each click is followed by idle() before anything is checked. Tests
 * that need data call company() first. company() signs in a manager of COMPANY and writes two
 * employees plus one user of another company. mainActivity() and clickBottomItem() then start the
 * next screen, and that screen is built from the started intent so it gets the same extras.
 */
package com.telmeza.office.Manager

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cardpayment.CardPayments
import com.google.firebase.auth.FirebaseAuth
import com.telmeza.office.Manager.TestSupport.COMPANY
import com.telmeza.office.Manager.TestSupport.clickBottomItem
import com.telmeza.office.Manager.TestSupport.company
import com.telmeza.office.Manager.TestSupport.idle
import com.telmeza.office.Manager.TestSupport.mainActivity
import com.telmeza.office.Manager.TestSupport.rows
import com.telmeza.office.Manager.TestSupport.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewScreensTest {

    @Test
    fun loginRefusesEmptyFieldsThenSignsInAndOpensTheMap() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText("boss@example.com")
        // Only the email is filled, so the form is expected to refuse with a toast and never sign
        // anyone in.
        login.findViewById<Button>(R.id.signin).performClick()
        idle()
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast())
        // FirebaseAuth.getInstance makes a fresh signed-out instance for each new Application, so
        // a user here could only come from this click.
        assertNull(FirebaseAuth.getInstance().currentUser)

        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<Button>(R.id.signin).performClick()
        // idle() runs the posted sign-in, which accepts any email with a non-empty password, and
        // then the login screen's reaction to it.
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginSkipsTheFormWhenSignedIn() {
        // Being signed in before the activity exists is expected to send its first setup straight
        // to MainActivity with no click.
        TestSupport.signIn("boss@example.com")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    private fun checkout(): CheckoutActivityJava {
        // limit goes in as an Int, and the paid test reads it back with getIntExtra, so its type
        // must be kept.
        val intent = Intent().putExtra("companyFid", COMPANY).putExtra("Packagename", "Yearly").putExtra("money", "187")
            .putExtra("type", "YES").putExtra("limit", 50)
        return Robolectric.buildActivity(CheckoutActivityJava::class.java, intent).setup().get()
    }

    @Test
    fun checkoutUnpaidStaysWithItsToast() {
        val checkout = checkout()
        assertEquals("total GBP 187", checkout.findViewById<TextView>(R.id.checkouttotal).text.toString())
        checkout.findViewById<Button>(R.id.pay).performClick()
        // The charge answers through a callback posted to the main looper, and with no approval
        // that answer is unpaid.
        idle()
        assertEquals("The payment did not go through", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(checkout).nextStartedActivity)
        assertFalse(checkout.isFinishing)
    }

    @Test
    fun checkoutPaidStartsConfirmationWithTheSameExtras() {
        val checkout = checkout()
        // Sets the flag that the next charge reads and clears, so only this one click is paid.
        CardPayments.approveNextChargeForTest()
        checkout.findViewById<Button>(R.id.pay).performClick()
        idle()
        val next = shadowOf(checkout).nextStartedActivity
        assertEquals(Confirmation::class.java.name, next.component!!.className)
        // The extras given in checkout() are expected to pass through unchanged, for example money
        // "187" and limit 50.
        assertEquals("187", next.getStringExtra("money"))
        assertEquals(50, next.getIntExtra("limit", 0))
        assertEquals(COMPANY, next.getStringExtra("companyFid"))
        assertTrue(checkout.isFinishing)
    }

    @Test
    fun fullImageShowsThePicture() {
        // A real file is needed because the screen takes a uri string in the "url" extra;
        // deleteOnExit removes it when the JVM ends.
        val file = File.createTempFile("picture", ".png").apply { deleteOnExit() }
        // Fails with a NullPointerException if picture.png is not on the test classpath.
        javaClass.getResourceAsStream("/picture.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val intent = Intent().putExtra("url", Uri.fromFile(file).toString())
        val view = Robolectric.buildActivity(ViewFullImageActivity::class.java, intent).setup().get()
        val image = view.findViewById<ImageView>(R.id.fullimage)
        // The drawable may appear only after later work, so this polls up to 100 times, 50 ms
        // apart (about 5 s), idling each round so posted results reach the ImageView.
        for (i in 0 until 100) {
            if (image.drawable != null) break
            Thread.sleep(50)
            idle()
        }
        assertNotNull(image.drawable)
    }

    @Test
    fun historyListsTheCompanysEmployeesAndOpensTheirForms() {
        company()
        val main = mainActivity()
        clickBottomItem(main, "History-Employee")
        val history = Robolectric.buildActivity(Historypath::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = rows(history.findViewById<RecyclerView>(R.id.rv))
        // Each row reads as its texts in view order. Ben is listed even though his share is OFF,
        // while x9 of company C9 is left out.
        assertEquals(listOf(listOf("Asha", "0700Asha"), listOf("Ben", "0700Ben")), list.map { texts(it) })

        // Ben's row is expected to open his forms with uid e2 and "Ben Full", which is user()'s
        // name plus " Full".
        list[1].performClick()
        val forms = shadowOf(history).nextStartedActivity
        assertEquals(Formhistory::class.java.name, forms.component!!.className)
        assertEquals("e2", forms.getStringExtra("employeeid"))
        assertEquals("Ben Full", forms.getStringExtra("emname"))
    }

    @Test
    fun instructionShowsTheCompanyId() {
        company()
        val main = mainActivity()
        clickBottomItem(main, "instruction")
        val next = shadowOf(main).nextStartedActivity
        val help = Robolectric.buildActivity(HistoryAvailable::class.java, next).setup().get()
        // The instructions hold other text too, so only containment of C1 is checked.
        assertTrue(help.findViewById<TextView>(R.id.instructions).text.contains(COMPANY))
    }
}
