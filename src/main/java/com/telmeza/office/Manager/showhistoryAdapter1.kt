/*
 * Lists blocked employees for one company, with one row per user key in usersList. Binding a row
 * reads that user's username and phone from "users". Tapping the row opens a bottom sheet of the
 * user's "Attendances" records, and a date picker in the sheet narrows the list to one day. The
 * remove button asks for confirmation, then deletes "restriction/<Company>/<key>" and hides the
 * row. All database reads are single-shot, and their callbacks write into views that may belong to
 * a recycled holder or an open sheet.
 */
package com.telmeza.office.Manager

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Calendar

/**
 * usersList holds user keys, used under both "users" and "restriction/Company".
 */
class showhistoryAdapter1(var mcontext: Context, var usersList:List<String>, Companyid:String):RecyclerView.Adapter<showhistoryAdapter1.ViewHolder>(){
    /**
     * Company is the path segment under "restriction" that the remove action deletes from.
     */
    private var Company:String? = Companyid

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mcontext).inflate(R.layout.showblkemployee,parent,false))
    }

    override fun getItemCount(): Int {
        return usersList.size;
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var user=usersList[position]
        // The tag is set before the read starts, so the callback can compare it with its own user.
        holder.itemView.tag = user
        // A recycled holder may have been set to GONE by an earlier removal, so each bind makes
        // the row visible again.
        holder.layoutt.visibility = View.VISIBLE
        FirebaseDatabase.getInstance().reference.child("users").child(user).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The holder was bound to another user before this read returned.
                if (holder.itemView.tag != user) return

                // A missing child has a null value, and Kotlin's toString on null gives the text
                // "null", which is then shown.
                var username=snapshot.child("username").value.toString()
                var userphone=snapshot.child("phone").value.toString()

                holder.nameofemployee.text=username;
                holder.phonenumber.text=userphone;

            }

            override fun onCancelled(error: DatabaseError) {

            }
        })
        // A tap on the row shows the employee's attendance: every record, then a picked day's.
        holder.itemView.setOnClickListener {
            // A new sheet and view are built on every tap, so the date picker and the lists it
            // loads belong only to this sheet.
            val sheet = BottomSheetDialog(mcontext)
            val cc = LayoutInflater.from(mcontext).inflate(R.layout.attendancesheet, null)
            // The empty select loads every record first, and picking a date reloads the list in
            // place.
            ccview(cc, user, "")
            cc.findViewById<TextView>(R.id.datefield).setOnClickListener { datepickershow(cc, user) }
            sheet.setContentView(cc)
            sheet.show()
        }
        holder.removelist.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                var builder= AlertDialog.Builder(mcontext)
                builder.setTitle("Remove from Blocklist")
                builder.setIcon(R.drawable.logo_map1)
                builder.setMessage("Are you sure about Removing the Staff from Block list? If you remove the staff from Block List, he/she can  join to your company again and You can Block/Remove them Anytime")
                builder.setPositiveButton("yes",object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                         // The row is hidden only inside the success branch, so a failed delete
                         // leaves the row shown.
                         FirebaseDatabase.getInstance().reference.child("restriction").child(Company!!).child(user).removeValue().addOnCompleteListener(object : OnCompleteListener<Void> {
                             override fun onComplete(p0: Task<Void>) {
                                 if(p0.isSuccessful){
                                     Toast.makeText(mcontext,"Staff Removed from Block List, he can rejoin your company",Toast.LENGTH_LONG).show()
                                     // Only the row is hidden. usersList is unchanged, so
                                     // getItemCount still counts this user.
                                     holder.layoutt.visibility=View.GONE
                                 }
                                 else
                                     Toast.makeText(mcontext,"Could not remove the Staff from Block List, try again",Toast.LENGTH_LONG).show()
                             }
                         })
                    }
                })
                builder.setNegativeButton("No",object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0!!.cancel();
                    }
                })
                builder.create().show();

            }
        })

    }
    /**
     * The picker opens on today's date, and each pick both relabels the date field and reloads the
     * list in the same sheet.
     */
    private fun datepickershow(cc:View,useruid:String){
        val cal= Calendar.getInstance();
        var mm = cal.get(Calendar.YEAR);
        var month =  cal.get(Calendar.MONTH);
        var day=cal.get(Calendar.DAY_OF_MONTH);
        var df =DatePickerDialog(mcontext,object : DatePickerDialog.OnDateSetListener{
            override fun onDateSet(p0: DatePicker?, p1: Int, p2: Int, p3: Int) {
                // DatePicker months are zero-based, hence the +1, and the label is day/month/year
                // without padding.
                cc.findViewById<TextView>(R.id.datefield).text=""+p3+"/"+(p2+1)+"/"+p1;
                var t1=""+p3;
                // Day and month are padded to two digits so the key has a fixed width; for
                // example, day 5 and month index 2 give t1 "05" and t2 "03", so the key is the
                // year followed by "0305".
                if (t1.length==1){
                    t1="0"+p3;
                }else{
                    t1=p3.toString();
                };
                var t2=""+(p2+1);
                if (t2.length==1){
                    t2="0"+(p2+1);
                }else{
                    t2=(p2+1).toString();
                };
                ccview(cc,useruid,p1.toString()+t2+t1);

            }
        },mm,month,day)
        df.show()

    }
    /**
     * An empty select reads all of the user's records; otherwise it reads only the records whose
     * checkid begins with the year-month-day key from datepickershow.
     */
    private fun ccview(cc:View,useruid: String,select: String) {
        if(select==""){
            var ccc=""
            var fdb=FirebaseDatabase.getInstance();
            var fdbr=fdb.reference.child("Attendances");
            fdbr.child(useruid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for(x in snapshot.children){

                        var addd=x.child("address").value.toString()
                        var timeee=x.child("checktime").value.toString()
                        var status=x.child("status").value.toString()

                        // Each record adds its status, time and address lines plus blank separator
                        // lines; an empty snapshot leaves ccc empty, so the list is cleared.
                        ccc = "${ccc}Status: $status\nTime: $timeee\nAddress: $addd\n\n\n";}
                    // The text is replaced rather than appended to, so a later date pick
                    // overwrites the full list.
                    cc.findViewById<TextView>(R.id.attendancelistshow).text=ccc.toString()
                }

                override fun onCancelled(error: DatabaseError) {

                }
            })

        }else{
            var ccc=""
            var fdb=FirebaseDatabase.getInstance();
            var fdbr=fdb.reference.child("Attendances");
            fdbr.child(useruid).orderByChild("checkid").startAt(select).endAt(select+"\uf8ff").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for(x in snapshot.children){
                        var addd=x.child("address").value.toString()
                        var timeee=x.child("checktime").value.toString()
                        var status=x.child("status").value.toString()

                        ccc = "${ccc}Status: $status\nTime: $timeee\nAddress: $addd\n\n\n";}

                    // Results arrive in checkid order and replace whatever list the sheet showed
                    // before.
                    cc.findViewById<TextView>(R.id.attendancelistshow).text=ccc.toString()
                }

                override fun onCancelled(error: DatabaseError) {

                }
            })

        }

    }
    /**
     * Caches the row's views from the showblkemployee layout; layoutt is the container that bind
     * and removal toggle between visible and gone.
     */
    class ViewHolder(v:View):RecyclerView.ViewHolder(v){
        var nameofemployee=v.findViewById<TextView>(R.id.nameofemployee)
        var phonenumber=v.findViewById<TextView>(R.id.phonenumber)
        var removelist=v.findViewById<TextView>(R.id.removelist)
        var layoutt=v.findViewById<LinearLayout>(R.id.layoutt);

    }

}
