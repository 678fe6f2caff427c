/*
 * Starts the app from its launcher entry with the sample database file, signs in on the login form
 * and opens MainActivity from the intent the form starts. It then checks the company line and the
 * open renew dialog, and draws the screen to a PNG. Native graphics and the fixed qualifiers give
 * real pixels on a 360 by 640 dp screen at xhdpi (2x), so 720 by 1280 px.
 */
package com.telmeza.office.Manager

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The start: the launcher, the sign-in form, then MainActivity on the sample tree. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test
    fun launcherSignsInAndShowsTheExpiredCompany() {
        // The property is set before any activity is built and cleared in finally, since system
        // properties outlive the test and would reach later tests in the same JVM.
        System.setProperty("database.json", "stubs/sample-database.json")
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single() fails unless exactly one launcher activity is declared. The unchecked cast
            // only fixes the type, so the test then relies on that activity having the login
            // fields.
            val component = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
            val login = Robolectric.buildActivity(Class.forName(component) as Class<LoginActivity>, launch).setup().get()
            login.findViewById<EditText>(R.id.email).setText("manager@example.com")
            login.findViewById<EditText>(R.id.password).setText("sample")
            login.findViewById<Button>(R.id.signin).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            val next = shadowOf(login).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()

            val info = main.findViewById<TextView>(R.id.companyinfo).text.toString()
            println(info)
            assertEquals("Company ID: C1001", info.lines().first())
            // the sample subscription has expired, so the renew sheet is open
            assertNotNull(ShadowDialog.getLatestDialog().findViewById<Spinner>(R.id.spinnersubs))

            val decor = main.window.decorView
            // createBitmap throws when the decor view has zero width or height, so setup() must
            // already have laid the window out.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val out = File("target/start-screen.png")
            // PNG is lossless, so the quality 100 is ignored. The path is relative to the working
            // directory, and the target folder must already exist or opening the stream throws.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${out.absolutePath}")
        } finally {
            System.clearProperty("database.json")
        }
    }
}
