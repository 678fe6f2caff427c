/*
 * Shows a list of chatbox messages in a RecyclerView, using the message_right layout when the
 * sender is the signed-in user and message_left for every other sender. getItemViewType compares
 * each sender with the uid read at construction, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder fills the row either as an image (text "sent you an image." with a
 * non-empty url) or as text. Tapping an image opens a two-choice dialog that can launch
 * ViewFullImageActivity. Only the final item shows a Sent or Seen label, and binding resets
 * visibility and margins because holders are recycled between rows.
 */
package com.telmeza.office.Manager.AdapterClasses

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.telmeza.office.Manager.ModelClasses.chatbox
import com.telmeza.office.Manager.R
import com.telmeza.office.Manager.ViewFullImageActivity

class ChatsAdapter(
    var mContext: Context,
    var lists: List<chatbox>
): RecyclerView.Adapter<ChatsAdapter.ViewHolder>() {

    /**
     * Read once when the adapter is built. The !! throws if no user is signed in, so the adapter
     * can only be created after sign-in.
     */
    private var firebaseUser : FirebaseUser = FirebaseAuth.getInstance().currentUser!!

    /**
     * viewType comes from getItemViewType: 1 means the message is from the signed-in user.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == 1){
            val view : View = LayoutInflater.from(mContext).inflate(R.layout.message_right, parent, false)
            ViewHolder(view)
        }
        else{
            val view : View = LayoutInflater.from(mContext).inflate(R.layout.message_left, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val chatbox : chatbox = lists[position]
        // Both tests must pass for an image row. The fixed text with an empty url still renders as
        // text, and so does any other text that has a url.
        if (chatbox.getmessage().equals("sent you an image.") && !chatbox.geturl().equals("")){

            //image message - right side
            if (chatbox.getSender().equals(firebaseUser!!.uid)){
                // Hides the text view and shows the image view, then Glide loads the url into it
                // asynchronously.
                holder.show_msg!!.visibility = View.GONE
                holder.rightImage!!.visibility = View.VISIBLE
                Glide.with(mContext)
                    .load(chatbox.geturl())
                    .into(holder.rightImage!!)

                // The listener captures this row's chatbox, so the dialog uses the url of the
                // message bound when the listener was set. Rebinding the holder replaces the
                // listener.
                holder.rightImage!!.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {

                        val options = arrayOf<CharSequence>(
                            "View Full Image",
                            "cancel"
                        )
                        val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(holder.itemView.context)
                        builder.setTitle("What do you want?")
                        // Index 0 is "View Full Image" and index 1 ("cancel") closes the dialog.
                        builder.setItems(options, DialogInterface.OnClickListener{
                            dialogInterface,i->
                            if (i == 0){
                                // The url is passed under the extra key "url", and the activity
                                // starts from mContext rather than from the dialog's context.
                                val intent : Intent = Intent(mContext, ViewFullImageActivity::class.java)
                                intent.putExtra("url",chatbox.geturl())
                                mContext.startActivity(intent)
                            }
                            else{
                                dialogInterface.cancel()
                            }
                        })
                        builder.show()
                    }
                })
            }
            //image message - left side
            else if (!chatbox.getSender().equals(firebaseUser!!.uid)){
                holder.show_msg!!.visibility = View.GONE
                holder.leftImage!!.visibility = View.VISIBLE
                Glide.with(mContext)
                    .load(chatbox.geturl())
                    .into(holder.leftImage!!)

                holder.leftImage!!.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {

                        val options = arrayOf<CharSequence>(
                            "View Full Image",
                            "cancel"
                        )
                        val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(holder.itemView.context)
                        builder.setTitle("Click on a option that you want")
                        builder.setItems(options, DialogInterface.OnClickListener{
                                dialogInterface,i->
                            if (i == 0){
                                val intent : Intent = Intent(mContext, ViewFullImageActivity::class.java)
                                intent.putExtra("url",chatbox.geturl())
                                mContext.startActivity(intent)
                            }
                            else{
                                dialogInterface.cancel()
                            }
                        })
                        builder.show()
                    }
                })
            }
        }

        //text messages
        else{
            // Setting all visibilities here undoes a hidden text view or a shown image that a
            // recycled image row left behind.
            holder.show_msg!!.text = chatbox.getmessage()
            holder.show_msg!!.visibility = View.VISIBLE
            holder.rightImage?.visibility = View.GONE
            holder.leftImage?.visibility = View.GONE
            // clears the margin that a recycled image row set on the status label
            holder.text_seen!!.layoutParams = (holder.text_seen!!.layoutParams as RelativeLayout.LayoutParams).apply { setMargins(0, 0, 0, 0) }
        }

            //sent and seen message
            if (position == lists.size-1){
                // Only the last position in lists gets a status label. With a single message,
                // position 0 is both first and last.
                holder.text_seen!!.visibility = View.VISIBLE

                // A message stored without the seen flag reads as not seen.
                if(chatbox.getisSeen()!!){
                    holder.text_seen!!.text = "Seen"

                    if (chatbox.getmessage().equals("sent you an image.") && !chatbox.geturl().equals("")){
                        var lp : RelativeLayout.LayoutParams = holder.text_seen!!.layoutParams as RelativeLayout.LayoutParams
                        // For an image row the label gets a top margin of 407 and a right margin
                        // of 6, in pixels as setMargins takes. Text rows keep the zero margins set
                        // above.
                        lp.setMargins(0, 407, 6, 0)
                        holder.text_seen!!.layoutParams = lp
                    }
                }
                else{
                    holder.text_seen!!.text = "Sent"
                    if (chatbox.getmessage().equals("sent you an image.") && !chatbox.geturl().equals("")){
                        var lp : RelativeLayout.LayoutParams = holder.text_seen!!.layoutParams as RelativeLayout.LayoutParams
                        lp.setMargins(0, 407, 6, 0)
                        holder.text_seen!!.layoutParams = lp
                    }
                }
            }
            else{
                // Every other row hides the label, so a recycled holder that was once the last row
                // stops showing Sent or Seen.
                holder.text_seen!!.visibility = View.GONE
            }
        }


    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * The fields are nullable because findViewById returns null when an id is absent from the
     * inflated layout. The same holder class wraps both message_right and message_left.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var date_right : TextView? = null
        var date_left : TextView? = null
        var chatmsg_profile_img : ImageView? = view.findViewById(R.id.chatmsg_profile_img)
        var rightImage : ImageView? = view.findViewById(R.id.rightImage)
        var text_seen : TextView? = view.findViewById(R.id.text_seen)
        var leftImage : ImageView? = view.findViewById(R.id.leftImage)
        var show_msg : TextView? = view.findViewById(R.id.show_msg)

    }

    override fun getItemViewType(position: Int): Int {

            // For example, a sender equal to the signed-in uid gives type 1 (right layout), and
            // any other sender gives 0.
            return if (lists[position].getSender().equals(firebaseUser!!.uid)){
                1
            }else{
                0
            }

    }
}
