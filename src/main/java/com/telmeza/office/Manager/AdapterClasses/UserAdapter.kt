/*
 * Lists users by name. When isChatcheck is set, each row also shows the latest message exchanged
 * between that user and the signed-in user. Binding a row registers a listener on the whole
 * chatbox node, which scans every message on each change and writes the last match into the row's
 * text views. That scan uses the adapter-wide lastmessage and lasttime fields as scratch state
 * shared by all rows. Tapping a row opens MessageChatActivity with the user's uid as receiver_id.
 */
package com.telmeza.office.Manager.AdapterClasses

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.telmeza.office.Manager.MessageChatActivity
import com.telmeza.office.Manager.ModelClasses.chatbox
import com.telmeza.office.Manager.ModelClasses.users
import com.telmeza.office.Manager.R
import de.hdodenhof.circleimageview.CircleImageView

class UserAdapter(
    var mcontext: Context,
    var usersList: List<users>,
    var isChatcheck: Boolean
): RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    /**
     * Shared by every row's listener, so a scan that finds no match for its row leaves whatever an
     * earlier scan stored here.
     */
    private var lastmessage : String = ""
    private var lasttime : String = ""
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view : View = LayoutInflater.from(mcontext).inflate(R.layout.user_search_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user  : users = usersList[position]
        holder.userNameTxt.text = user!!.getusername()
        if (isChatcheck) {
            retrivelastmessages(user.getuid().toString(), holder.lastMessageTxt, holder.lastTimeTxt)
        }

        holder.itemView.setOnClickListener( object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intent : Intent = Intent(mcontext, MessageChatActivity::class.java)
                intent.putExtra("receiver_id", user!!.getuid())
                mcontext.startActivity(intent)
            }
        })
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
        var userNameTxt : TextView = v.findViewById(R.id.user_names)
        var profileImageView : CircleImageView = v.findViewById(R.id.profile_images)
        var lastMessageTxt : TextView = v.findViewById(R.id.message_last)
        var lastTimeTxt : TextView = v.findViewById(R.id.time_last)
    }

    override fun getItemCount(): Int {
        return usersList.size
    }

    private fun retrivelastmessages(chatUserID:String, lastmessageTxt: TextView, time: TextView){

        val firebaseuser  : FirebaseUser? = FirebaseAuth.getInstance().currentUser
        val chat_ref : DatabaseReference = FirebaseDatabase.getInstance().reference.child("chatbox")

        // addValueEventListener stays registered, so the scan re-runs on every change under
        // chatbox, and each bind of a row adds one more listener.
        chat_ref!!.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                for (dss in snapshot.children){

                    val chats = dss.getValue(chatbox::class.java)

                    if (firebaseuser!=null && chats!=null){
                        // && binds tighter than ||, so either direction matches: receiver is the
                        // signed-in user and sender is chatUserID, or receiver is chatUserID and
                        // sender is the signed-in user.
                        if (chats!!.getreceiver() == firebaseuser!!.uid && chats!!.getSender() == chatUserID ||
                            chats!!.getreceiver() == chatUserID && chats!!.getSender() == firebaseuser!!.uid){
                            // A matching message stored without a time shows an empty time.
                            lastmessage = chats!!.getmessage()!!
                            lasttime = chats!!.gettime()!!
                        }
                    }
                    // These views are written for each child inside the loop, so once the loop
                    // ends they hold the last match in the snapshot's child order.
                    lastmessageTxt.text = lastmessage
                    time.text = lasttime
                }
            }

            // A cancelled read changes nothing, so the row keeps its earlier text.
            override fun onCancelled(error: DatabaseError) {

            }
        })
    }

}
