/*
 * Shows one employee's saved form records in a RecyclerView, fetching each row's record from the
 * Firebase Realtime Database only when that row is bound. The adapter inflates a row layout with a
 * details text and a delete control. Binding tags the row with its record key, clears the old text
 * and click handler, and then starts a one-time read. When the read returns, it fills the text and
 * attaches a delete handler for that same key, but only if the row still carries the key.
 */
package com.telmeza.office.Manager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Lists one employee's filled forms; each entry in formsList is the key of a record stored under
 * form1/employeeid.
 */
class showformhistoryAdapter(var mcontext:Context,var formsList:List<String>,var employeeid:String) :RecyclerView.Adapter<showformhistoryAdapter.ViewHolder>() {


    /**
     * Looks up the two TextViews once per inflated row, so rebinding a recycled row reuses them.
     */
    class ViewHolder(v:View) :RecyclerView.ViewHolder(v)
    {
        var details:TextView=v.findViewById(R.id.details)
        var deleteform:TextView=v.findViewById(R.id.deleteform)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false lets the layout's parameters apply while
        // RecyclerView attaches the view itself.
        val view= LayoutInflater.from(mcontext).inflate(R.layout.performs, parent, false)
        return ViewHolder(view);

    }

    override fun getItemCount(): Int {
        // The row count follows formsList only, so deleting a record in the database does not
        // change it.
        return formsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both the read callback and the delete handler capture this key, and the tag check
        // compares against it.
        var formid=formsList[position]
        // Until this record loads, the row shows nothing and its delete button does nothing.
        holder.itemView.tag = formid
        holder.details.text = ""
        holder.deleteform.setOnClickListener(null)


        // For example, employeeid "e1" and formid "f7" read the node form1/e1/f7. A single-value
        // read fires once, so later changes to that record do not update the row.
        var ref= FirebaseDatabase.getInstance().reference.child("form1").child(employeeid).child(formid)
        ref.addListenerForSingleValueEvent(object:ValueEventListener
        {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The holder was bound to another record before this read returned.
                if (holder.itemView.tag != formid) return

                // A missing child has a null value, and Kotlin's toString on null yields the text
                // "null", which is then shown in the row.
                var address= snapshot.child("address").value.toString()
                var birth= snapshot.child("birth").value.toString()
                var com= snapshot.child("comments").value.toString()
                var date= snapshot.child("date").value.toString()
                var des= snapshot.child("des").value.toString()
                var doc1= snapshot.child("doc1").value.toString()
                var doc2= snapshot.child("doc2").value.toString()
                var doc3= snapshot.child("doc3").value.toString()
                var fname= snapshot.child("fname").value.toString()
                var img1= snapshot.child("img1").value.toString()
                var img2= snapshot.child("img2").value.toString()
                var img3= snapshot.child("img3").value.toString()
                var img4= snapshot.child("img4").value.toString()
                var img5= snapshot.child("img5").value.toString()
                var video1= snapshot.child("video1").value.toString()
                var lname= snapshot.child("lname").value.toString()
                var locname= snapshot.child("locname").value.toString()
                var mname= snapshot.child("mname").value.toString()
                var phone= snapshot.child("phone").value.toString()


                // The text is built from the customer's first name, phone, address, description
                // and comments, followed by a blank line, the fill date and the location.
                holder.details.text="Customer Name: "+fname+"\n"+"Phone: "+phone+"\n"+"Address: "+address+"\n"+"Description about the work: "+des+"\n"+"Comments: "+com+"\n\n"+"Form filled Date: "+date+"\n"+"Form filled location: "+locname

                // This replaces the null handler set during binding, so delete only works once the
                // record has loaded into this row.
                holder.deleteform.setOnClickListener(View.OnClickListener {


                    // Removes the whole record, but formsList is not changed, so the row stays
                    // visible until the list is reloaded.
                    FirebaseDatabase.getInstance().reference.child("form1").child(employeeid).child(formid).removeValue().addOnCompleteListener(
                        object :OnCompleteListener<Void>
                        {
                            override fun onComplete(task: Task<Void>) {
                                // The toast appears only on success; a failed removal shows
                                // nothing.
                                if(task.isSuccessful)
                                    Toast.makeText(mcontext,"Form deleted successfully, Refresh the page",Toast.LENGTH_LONG).show()
                            }
                        }
                    )


                })


            }

            // A failed read leaves the row empty.
            override fun onCancelled(error: DatabaseError) {
            }

        })



    }
}
