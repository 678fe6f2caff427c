/*
 * Loads once the users whose companyname equals the "comid" extra, drops the signed-in user, and
 * hands the rest to showhistoryAdapter. Because the read is a single-value event, the list is
 * built once and does not follow later changes.
 */
package com.telmeza.office.Manager

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.telmeza.office.Manager.ModelClasses.users

/**
 * Lists the employees of the company given as "comid", the signed-in user left out; each row opens
 * that employee's form history.
 */
class Historypath : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historypath)
        val recyclerView = findViewById<RecyclerView>(R.id.rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // toString turns a missing extra into the text "null", and equalTo then searches for
        // exactly that value.
        val comid = intent.getStringExtra("comid").toString()
        FirebaseDatabase.getInstance().reference.child("users").orderByChild("companyname").equalTo(comid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val employees = ArrayList<users>()
                    for (snap in snapshot.children) {
                        val user = snap.getValue(users::class.java)!!
                        // If nobody is signed in, the right side is null and only users whose
                        // stored uid is also null are skipped.
                        if (user.getuid() != FirebaseAuth.getInstance().currentUser?.uid) {
                            employees.add(user)
                        }
                    }
                    // The adapter is set only after every child has been read, so the list appears
                    // in one step rather than row by row.
                    recyclerView.adapter = showhistoryAdapter(this@Historypath, employees)
                }

                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(this@Historypath, "No one is found! Please try after some time ", Toast.LENGTH_LONG).show()
                }
            })
    }
}
