/*
 * Spinner listener for the subscription package that also loads prices and rebuilds a second
 * dropdown. On each selection it stores the package name in a shared Ref. It then reads the
 * Realtime Database "Pricing" node once and copies twelve child values into Ref holders shared
 * with the caller. Finally it replaces the activity's dropdown2 choices to suit the package. The
 * price refs are filled asynchronously, so they hold the new values only after the read's callback
 * has run.
 */
package com.telmeza.office.Manager

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * Each person ref receives the Pricing child of the same name, person1 through person100; the
 * activity must expose dropdown2.
 */
class ShowRenewPricingListener(private val activity: MainActivity, private val item: Ref.ObjectRef<String>, private val person1 : Ref.ObjectRef<String>, private val person5 : Ref.ObjectRef<String>, private val person10 : Ref.ObjectRef<String>, private val person20 : Ref.ObjectRef<String>, private val person30 : Ref.ObjectRef<String>, private val person40 : Ref.ObjectRef<String>, private val person50 : Ref.ObjectRef<String>, private val person60 : Ref.ObjectRef<String>, private val person70 : Ref.ObjectRef<String>, private val person80 : Ref.ObjectRef<String>, private val person90 : Ref.ObjectRef<String>, private val person100 : Ref.ObjectRef<String>): AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {

        // Set before the asynchronous read, and read again inside the callback. If the user picks
        // another package before the read returns, the earlier callback builds the list for the
        // newer choice.
        item.element = parent.getItemAtPosition(pos).toString()

        val database = FirebaseDatabase.getInstance()
        val mRef = database.reference.child("Pricing")
        // Every selection starts a new one-time read; the callback runs on the main thread, so it
        // can touch the spinner directly.
        mRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // A missing child gives a null value, and Kotlin turns null.toString() into the
                // string "null", so the ref holds "null" rather than failing.
                var snapshot = dataSnapshot.child("person1")
                person1.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person5")
                person5.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person10")
                person10.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person20")
                person20.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person30")
                person30.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person40")
                person40.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person50")
                person50.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person60")
                person60.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person70")
                person70.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person80")
                person80.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person90")
                person90.element = snapshot.getValue().toString()

                snapshot = dataSnapshot.child("person100")
                person100.element = snapshot.getValue().toString()

                // Exact string match on the package label; any other label, including an unknown
                // one, falls to the else branch and gets the full list.
                when(item.element){

                    "Choose a Subscription Package"->{
                        // Placeholder package: the only option tells the user to choose a package
                        // first.
                        val arr = arrayOf(
                            "Select Package first"
                        )

                        val adapter = ArrayAdapter(
                            activity, android.R
                                .layout.simple_spinner_dropdown_item, arr
                        )

                        // Setting a new adapter replaces all choices and moves dropdown2's
                        // selection back to its first entry.
                        activity.dropdown2.adapter = adapter
                    }

                    "7 day Free with Attendance Feature"->{
                        // The free-trial package allows just one option.
                        val arr = arrayOf(
                            "Employee Limit 1 Free"
                        )

                        val adapter = ArrayAdapter(
                            activity, android.R
                                .layout.simple_spinner_dropdown_item, arr
                        )

                        activity.dropdown2.adapter = adapter
                    }

                    else->{
                        // Twelve limits in the same order as the twelve person refs, from 1 up to
                        // 100 employees.
                        val arr = arrayOf(
                            "Employee Limit 1",
                            "Employee Limit 5",
                            "Employee Limit 10",
                            "Employee Limit 20",
                            "Employee Limit 30",
                            "Employee Limit 40",
                            "Employee Limit 50",
                            "Employee Limit 60",
                            "Employee Limit 70",
                            "Employee Limit 80",
                            "Employee Limit 90",
                            "Employee Limit 100"
                        )

                        val adapter = ArrayAdapter(
                            activity, android.R
                                .layout.simple_spinner_dropdown_item, arr
                        )

                        activity.dropdown2.adapter = adapter
                    }
                }
            }

            // On failure the person refs keep their earlier values and the second dropdown is left
            // unchanged, and the user is told.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(activity, "Can not load the prices, try again", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * With no selection, item and the price refs keep their last values.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

}
