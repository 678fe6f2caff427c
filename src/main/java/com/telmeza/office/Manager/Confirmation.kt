/*
 * Confirms a subscription purchase by turning the chosen package into expiry dates and writing
 * them to the company's record. Extras from the launching intent fill the fields, and onCreate
 * sends one update to RegisteredCompanies/companyFid at once. Only when that update succeeds is
 * the user linked to the company and every activity in the task replaced by MainActivity. A failed
 * update only shows a toast, leaving the user on this screen with its continue button.
 */
package com.telmeza.office.Manager

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap

class Confirmation : AppCompatActivity() {
    private var firebaseUser: FirebaseUser?=null
    private var packagename = ""
    /**
     * Parsed outside the try block below, so the "money" extra must hold a decimal integer string.
     */
    private var money = 0
    private var type = ""
    private var companyFid = ""
    private var limit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation2)
        firebaseUser = FirebaseAuth.getInstance().currentUser
        packagename = intent.getStringExtra("Packagename").toString()
        money = intent.getStringExtra("money").toString().toInt()
        type = intent.getStringExtra("type").toString()
        companyFid = intent.getStringExtra("companyFid").toString()
        // Falls back to 1 when the launching intent carries no int "limit".
        limit = intent.getIntExtra("limit", 1)
        try {
            // Only feeds the success toast, reporting 30 or 365 days.
            var days = 30
            var beforeexpiry: String
            var expDatereal: String
            val c: Calendar = GregorianCalendar()
            // Any package name other than exactly "Monthly" is treated as yearly.
            if (packagename == "Monthly") {
                // Expiry lands one day past the advertised length: from today D, expiredate is
                // D+31 while beforeexpiry is D+30.
                c.add(Calendar.DAY_OF_MONTH, 31)

                // no. of days to the future date
                days = 30
                val c1: Calendar = GregorianCalendar()
                c1.add(Calendar.DAY_OF_MONTH, 30)
                val inputPattern1 = "yyyyMMdd"
                val formatter1 = SimpleDateFormat(inputPattern1)
                beforeexpiry = formatter1.format(c1.time).toString()
            } else {
                // Yearly case: expiry is D+366 and beforeexpiry D+365, again one day apart.
                c.add(Calendar.DAY_OF_MONTH, 366)

                // no. of days to the future date
                days = 365
                val c1: Calendar = GregorianCalendar()
                c1.add(Calendar.DAY_OF_MONTH, 365)
                val inputPattern1 = "yyyyMMdd"
                val formatter1 = SimpleDateFormat(inputPattern1)
                beforeexpiry = formatter1.format(c1.time).toString()
            }


            val inputPattern = "yyyyMMdd"
            val formatter = SimpleDateFormat(inputPattern)
            // yyyyMMdd strings sort in date order, unlike the dd/MM/yyyy form built next for
            // display.
            expDatereal = formatter.format(c.time).toString()


            val inputPatternEn = "dd/MM/yyyy"
            val realdate = SimpleDateFormat(inputPatternEn)
            val expDate = realdate.format(c.time).toString()


            val map = HashMap<String, Any>()
            // Stores the company id as a child whose key is that same id.
            map[companyFid] = companyFid
            map["type"] = type
            map["myid"] = FirebaseAuth.getInstance().currentUser!!.uid
            map["expiredate"] = expDatereal
            map["expirerealtime"] = expDate
            map["limit"] = limit
            map["beforeexpirydate"] = beforeexpiry

            // updateChildren merges these keys into the company node, leaving its other children
            // untouched.
            FirebaseDatabase.getInstance().reference.child("RegisteredCompanies").child(companyFid).updateChildren(map).addOnCompleteListener(object :OnCompleteListener<Void>{
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Toast.makeText(
                            this@Confirmation,
                            " Payment Successful . Subscription Plan : " + packagename + "  has been Activated for " + days + " days ",
                            Toast.LENGTH_LONG
                        ).show()
                        // The write is not awaited; navigation proceeds whatever its outcome.
                        FirebaseDatabase.getInstance().reference.child("users")
                            .child(FirebaseAuth.getInstance().currentUser!!.uid).child("Companyid")
                            .setValue(companyFid)
                        startActivity(Intent(this@Confirmation, MainActivity::class.java))
                        // Clears every activity in the task so back does not return to the payment
                        // flow.
                        finishAffinity()

                    } else {
                        Toast.makeText(
                            this@Confirmation,
                            " Payment Successful But Network error. Contact with us Emergency with your Payment Details",Toast.LENGTH_LONG
                        ).show()
                    }
                }

            })

        } catch (e: Exception) {
        }

        // Leaves without waiting for the update, so the write may still be running.
        findViewById<Button>(R.id.ctn).setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }

    }

    override fun onBackPressed() {
        // The superclass call finishes this activity before MainActivity is started.
        super.onBackPressed()
        startActivity(Intent(this,MainActivity::class.java))
        finish()
    }
}
