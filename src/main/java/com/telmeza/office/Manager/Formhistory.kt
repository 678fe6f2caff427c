/*
 * Lists the forms one employee has filled and lets a manager reload or delete them all. The
 * employee id from the intent selects the node form1/employeeid, which both the loader and the
 * delete button read or remove. collectallusersvalue fetches it once, keeps each child's "fid",
 * and hands a freshly built adapter the reversed list. Refresh, a successful delete and the end of
 * onCreate all run that same load.
 */
package com.telmeza.office.Manager

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.ArrayList
import java.util.Collections

class Formhistory : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView

    var employeeid = ""
    var emname = ""
    private lateinit var userlist: MutableList<String>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_formhistory)
        employeeid = intent.getStringExtra("employeeid").toString()
        emname = intent.getStringExtra("emname").toString()

        // A missing extra becomes the string "null" through toString, so both that and an empty id
        // stop here.
        if (employeeid == "null" || employeeid == ""){
            // Returning before the RecyclerView is set up keeps collectallusersvalue from touching
            // an uninitialised lateinit field.
            onBackPressed()
            Toast.makeText(this,"Problem on server",Toast.LENGTH_SHORT).show()
            return
        }
        findViewById<TextView>(R.id.employeename).text = "Forms filled by Employee: $emname"
        findViewById<LinearLayout>(R.id.refresh).setOnClickListener{
            collectallusersvalue()
        }

        findViewById<TextView>(R.id.deleteallforms).setOnClickListener{
            // Removes the whole node, every form at once; the list reloads only on success, so a
            // failure leaves it unchanged.
            FirebaseDatabase.getInstance().reference.child("form1").child(employeeid).removeValue().addOnCompleteListener(object:OnCompleteListener<Void>{
                override fun onComplete(p0: Task<Void>) {
                    if (p0.isSuccessful){
                        Toast.makeText(this@Formhistory,"Successfully Deleted all froms filled by $emname",Toast.LENGTH_LONG).show()
                        collectallusersvalue()
                    }
                }

            })
        }
        recyclerView = findViewById(R.id.rv)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        userlist = ArrayList()
        collectallusersvalue()
    }
    /**
     * Reads the node once rather than listening, so later changes appear only on refresh or after
     * a delete.
     */
    internal fun collectallusersvalue() {
        FirebaseDatabase.getInstance().reference.child("form1").child(employeeid).addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                // Cleared first so repeated loads do not stack duplicates in the shared list.
                userlist.clear()
                for (e in p0.children) {
                    // A child with no "fid" child still adds an entry, holding the text "null".
                    val names = e.child("fid").value.toString()
                        userlist.add(names)
                }
                // Firebase returns children ordered by key, so reversing puts the highest key at
                // the top of the list.
                Collections.reverse(userlist)
                // A new adapter is built on every load, over the same list instance.
                val myadapter = showformhistoryAdapter(this@Formhistory, userlist,employeeid)
                recyclerView.adapter = myadapter
            }

            // Fires when the read is refused or fails; the list keeps whatever it last showed.
            override fun onCancelled(p0: DatabaseError) {
                Toast.makeText(
                    this@Formhistory,
                    "No one is found! Please try after some time ",
                    Toast.LENGTH_LONG
                ).show()
            }

        })
    }

}
