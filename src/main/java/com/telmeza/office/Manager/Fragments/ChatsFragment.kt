/*
 * Shows the signed-in user's chat partners, ordered by their most recent message. onCreateView
 * starts a chain of one-time Realtime Database reads: ChatLists for this user fills mchatlists,
 * sortchatlist gathers this user's chatbox messages, and retrieveChatlist keeps the users named in
 * mchatlists. sortUserlist then orders those users and gives them to a UserAdapter. Each read
 * clears its shared list before refilling it and starts the next step, so the steps always run in
 * this order.
 */
package com.telmeza.office.Manager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.telmeza.office.Manager.AdapterClasses.UserAdapter
import com.telmeza.office.Manager.ModelClasses.ChatLists
import com.telmeza.office.Manager.ModelClasses.chatbox
import com.telmeza.office.Manager.ModelClasses.users
import com.telmeza.office.Manager.R

class ChatsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private var userAdapter: UserAdapter? = null

    /**
     * Users whose uid appears in mchatlists; sortUserlist removes each user from this list as it
     * moves that user into sortuser.
     */
    private var muser : List<users>? = null

    private var mchatlists: List <ChatLists>? = null

    private var chatcollectlist: List<chatbox>? = null
    /**
     * The ordered list that the RecyclerView finally shows.
     */
    private var sortuser: List<users>? = null

    private var firebaseUser: FirebaseUser?=null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_chats, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)

        FirebaseAuth.getInstance().also { auth -> firebaseUser = auth.currentUser }


        // The fields are created as ArrayList so the callbacks can cast them and add to them or
        // clear them.
        mchatlists = ArrayList()
        muser = ArrayList()
        sortuser = ArrayList()
        chatcollectlist = ArrayList()


        // A signed-in user is required here; with none, the !! throws before any read is started.
        val reference = FirebaseDatabase.getInstance().reference.child("ChatLists").child(firebaseUser!!.uid)

        reference.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                (mchatlists as ArrayList<ChatLists>).clear()
                for (dsnapshot in p0.children){
                    val chatlist = dsnapshot.getValue(ChatLists::class.java)
                    (mchatlists as ArrayList<ChatLists>).add(chatlist!!)
                }
                // The users read starts once the chatbox read has filled chatcollectlist, so
                // sortUserlist sees every message.
                sortchatlist()
            }

            override fun onCancelled(p0: DatabaseError) {

            }

        })

        return view
    }


    private fun sortUserlist(){

        val firebaseUser = FirebaseAuth.getInstance().currentUser
        (sortuser as ArrayList<users>).clear()

        // Walk the messages newest first so each chat partner is listed once, by latest activity
        for (allchats in (chatcollectlist as ArrayList<chatbox>).reversed()){

            for (user in muser as ArrayList<users>) {
                // Matching either the sender or the receiver lets one check cover both sent and
                // received messages. For example, messages A→me, me→B and C→me are walked as C, B,
                // A, which gives sortuser [C, B, A]. Users with no message never reach sortuser.
                if(allchats.sender == user.getuid() || allchats.getreceiver() == user.getuid()){
                    (sortuser as ArrayList<users>).add(user)
                    (muser as ArrayList<users>).remove(user)
                    // Breaking right after the remove stops the loop over the list that was just
                    // changed. The removal also keeps an older message from adding the same user a
                    // second time.
                    break
                }
            }
        }


        // A new adapter is built on every run instead of the old one being updated.
        userAdapter = UserAdapter(requireContext(), (sortuser as ArrayList<users>), true)
        recyclerView.adapter = userAdapter

    }

    private fun sortchatlist() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        val ref = FirebaseDatabase.getInstance().reference.child("chatbox")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                (chatcollectlist as ArrayList<chatbox>).clear()
                for (data in snapshot.children) {
                    val chatbox = data.getValue(chatbox::class.java)!!

                    val user = chatbox.getreceiver()
                    // Keeps only messages where the current user is the receiver or the sender and
                    // skips every other chatbox entry.
                    if (user == firebaseUser!!.uid || chatbox.sender == firebaseUser.uid) {
                        (chatcollectlist as ArrayList<chatbox>).add(chatbox)
                    }

                }
                retrieveChatlist()
            }

            override fun onCancelled(error: DatabaseError) {

                Toast.makeText(context , "Error in Server-1"  , Toast.LENGTH_LONG).show()

            }


        })

    }

    private fun retrieveChatlist() {
        val ref = FirebaseDatabase.getInstance().reference.child("users")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                (muser as ArrayList<users>).clear()
                for (data in snapshot.children) {
                    val user = data.getValue(users::class.java)

                    // A user is added once for each ChatLists entry whose id equals that user's
                    // uid.
                    for (eachchatlist in mchatlists!!) {
                        if (user!!.getuid().equals(eachchatlist.getid())) {
                            (muser as ArrayList<users>).add(user)
                        }

                    }
                }

                // Skips the last step once the fragment has no context, because requireContext
                // inside sortUserlist would throw there.
                if (context != null)
                    sortUserlist()
            }

            override fun onCancelled(error: DatabaseError) {
            }

        })
    }


}
