/*
 * Fills the instructions string with the company ID from the "Compid" extra; a missing extra
 * leaves null in the formatted text.
 */
package com.telmeza.office.Manager

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Tells how employees join this company, with the Company ID given as "Compid".
 */
class HistoryAvailable : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_available)
        findViewById<TextView>(R.id.instructions).text = getString(R.string.instructions, intent.getStringExtra("Compid"))
    }
}
