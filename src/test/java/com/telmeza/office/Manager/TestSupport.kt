/*
 * Holds the helpers the tests share: sign-in, writing and reading database paths, seeding one
 * company and finding views. Each call that hands work to the main looper is followed by idle(),
 * so on return a sign-in has finished and a write has been applied. A read's listener has also had
 * its chance to run. company() is the usual start: it signs in a manager and writes the users and
 * the company that the screen tests read.
 */
package com.telmeza.office.Manager

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.luseen.spacenavigation.SpaceNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Seeds and reads the database stand-in and drives the main looper, as the app's callbacks need. */
object TestSupport {
    const val COMPANY = "C1"

    /**
     * Runs every task queued on the main looper, where sign-in and payment answers are posted.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The uid depends only on the trimmed, lowercased email, so the same email always gives the
     * same uid. The fixed password is non-empty, so sign-in always succeeds and currentUser is set
     * after idle().
     */
    fun signIn(email: String): String {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret")
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    fun put(path: String, value: Any?) {
        FirebaseDatabase.getInstance().reference.child(path).setValue(value)
        idle()
    }

    fun get(path: String): Any? {
        // Stays null if the listener has not run by the time idle() returns or the read is
        // cancelled, so null cannot be told apart from nothing stored.
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /**
     * For example, user("e2", "Ben", share = "OFF") gives name "Ben Full" and phone "0700Ben",
     * which the history test expects.
     */
    fun user(uid: String, name: String, share: String = "ON", company: String = COMPANY, lat: String = "51.5", lng: String = "-0.1") =
        mapOf("uid" to uid, "username" to name, "name" to "$name Full", "phone" to "0700$name", "latitudes" to lat,
            "longitudes" to lng, "share" to share, "companyname" to company)

    /** A signed-in manager of COMPANY whose subscription runs until [expiry] (yyyyMMdd), and two employees. */
    fun company(expiry: String = "29991231"): String {
        // Granted before any activity is built, so screens that ask for fine location find it
        // already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val me = signIn("boss@example.com")
        put("users/$me", user(me, "Boss") + ("expirerealtime" to expiry))
        put("users/e1", user("e1", "Asha"))
        put("users/e2", user("e2", "Ben", share = "OFF"))
        // x9 belongs to C9, so screens that filter on COMPANY are expected to leave it out.
        put("users/x9", user("x9", "Other", company = "C9"))
        put("RegisteredCompanies/$COMPANY", mapOf("type" to "YES", "expirerealtime" to "31/12/2999"))
        return me
    }

    fun mainActivity(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** Clicks the bottom bar's button that shows [name]. */
    fun clickBottomItem(main: MainActivity, name: String) {
        val bar = main.findViewById<SpaceNavigationView>(R.id.bottom_navigation_view)
        (0 until bar.childCount).map { bar.getChildAt(it) as Button }.single { it.text == name }.performClick()
    }

    /** The rows a RecyclerView shows once laid out. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        // The width is exactly 1080 px and the height at most 4000 px. The layout height is then
        // at least 4000, so the RecyclerView creates children only for the rows that fit in that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight.coerceAtLeast(4000))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Collects texts depth-first in child order, so a row with a name and a phone TextView gives
     * [name, phone]. A Button counts as a TextView.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
