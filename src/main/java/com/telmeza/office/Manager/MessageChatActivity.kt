/*
 * Runs a two-person chat screen on Firebase Realtime Database and Storage, with a Retrofit client
 * for FCM pushes. onCreate reads the receiver id, and picset then listens to the receiver's user
 * record. Every change to that record sets the toolbar name and restarts retrieveMessages, which
 * watches the whole chatbox node and keeps only the messages between the two users. Text messages
 * are written under a pushed key, and the sender's own record is then read once so
 * sendNotification can push the sender's name to the receiver's token. Images come from the picker
 * or the camera, are uploaded to Storage, and are stored as chatbox entries that carry their
 * download URL.
 */
package com.telmeza.office.Manager

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import com.telmeza.office.Manager.AdapterClasses.ChatsAdapter
import com.telmeza.office.Manager.ModelClasses.chatbox
import com.telmeza.office.Manager.ModelClasses.users
import com.telmeza.office.Manager.Notifications.APIService
import com.telmeza.office.Manager.Notifications.Client
import com.telmeza.office.Manager.Notifications.Data
import com.telmeza.office.Manager.Notifications.Response
import com.telmeza.office.Manager.Notifications.Sender
import com.telmeza.office.Manager.Notifications.Token

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback

/**
 * Owns two live database listeners, the receiver profile and the chatbox node, and keeps
 * references to them so the back button and onDestroy can detach them.
 */
class MessageChatActivity : AppCompatActivity() {
    var firebaseUser: FirebaseUser? = null
    private var reference: DatabaseReference? = null
    var receiver = ""
    var receiveruId = ""
    /**
     * Set true by each button and cleared after the sender's name lookup, so at most one push
     * follows each time it is set.
     */
    var notify = false
    private var apiService: APIService? = null
    private var chatsadapter: ChatsAdapter? = null
    private var chatlists: List<chatbox>? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    lateinit var recycleV: RecyclerView
    private var referenceReceiver: DatabaseReference? = null
    private var setpicListener: ValueEventListener? = null
    private var messagesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_chat)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT




        // A missing extra gives a null String?, and its toString() is the literal text null, which
        // then becomes the id used in every path below.
        receiver = intent.getStringExtra("receiver_id").toString()
        receiveruId = receiver
        firebaseUser = FirebaseAuth.getInstance().currentUser
        recycleV = findViewById(R.id.recycleV)
        recycleV.setHasFixedSize(true)


        linearLayoutManager = LinearLayoutManager(applicationContext)
        // Fills the list from the bottom, so the newest messages stay in view.
        linearLayoutManager!!.stackFromEnd = true
        findViewById<ImageButton>(R.id.back_from_inbox).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View)
            {
                // Detaches the profile listener and nulls it, so onDestroy skips it after
                // finish().
                referenceReceiver!!.removeEventListener(setpicListener!!)
                val intent = Intent(this@MessageChatActivity,MainActivity::class.java)
                setpicListener = null
                startActivity(intent)
                finish()
            }
        })
        // Builds the notification API on the FCM base address; sendNotification depends on this
        // being non-null.
        apiService = Client.Client_2.getClient("https://fcm.googleapis.com/")!!.create(APIService::class.java)
        picset()

        //messages received

        recycleV.setLayoutManager(linearLayoutManager)
        findViewById<ImageView>(R.id.send_message).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View)
            {

                notify = true
                val text_msg:String = findViewById<EditText>(R.id.text_msg).text.toString()
                // Only a zero-length string is rejected; text made only of spaces is still sent.
                if (text_msg.isEmpty())
                {
                    Toast.makeText(this@MessageChatActivity,"You can not send empty messages!!! write something please",Toast.LENGTH_SHORT).show()
                }
                else
                {
                    sendMessagefromUtoReceiver(firebaseUser!!.uid,receiveruId,text_msg)
                }
                // The input is cleared whether or not the message was sent.
                findViewById<EditText>(R.id.text_msg).setText("")
            }

        })


        //attachments
        findViewById<ImageView>(R.id.attach_file).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View)
            {
                notify = true
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // The picker result comes back to onActivityResult under this request code, and
                // that branch uploads the chosen image.
                startActivityForResult(Intent.createChooser(intent, "Select Image "), 455)
            }
        })

        //camera
        findViewById<ImageView>(R.id.camera).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View)
            {
                notify = true
                // Below Android 10, saveImageToStorage writes straight into the public Pictures
                // folder, so storage permission is checked first. Returning here means the user
                // must tap again after granting, because the storage permission result only shows
                // a toast.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    val permission = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (ActivityCompat.checkSelfPermission(this@MessageChatActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@MessageChatActivity, permission, 678)
                        return

                    }

                }
                // If the camera permission is missing, the camera is launched from
                // onRequestPermissionsResult once the user grants it; otherwise it is launched
                // here.
                if (ActivityCompat.checkSelfPermission(this@MessageChatActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this@MessageChatActivity, arrayOf(Manifest.permission.CAMERA), 111)
                }
                else
                {
                    val intent1 = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent1, 123)
                }
            }
        })
    }
    /**
     * Uses the receiver's node under users. Because every change to it calls retrieveMessages
     * again, a profile edit also reloads the conversation.
     */
    private fun picset() {
        reference = FirebaseDatabase.getInstance().reference.child("users").child(receiveruId)
        referenceReceiver = reference
        setpicListener = referenceReceiver!!.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val users: users? = dataSnapshot.getValue(users::class.java)
                // A missing user record gives null here, and the non-null assertion then throws.
                findViewById<TextView>(R.id.username_at_toolbar).setText(users!!.getusername())

                retrieveMessages(firebaseUser!!.uid,receiveruId)

            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@MessageChatActivity,"Can not find the User  ",Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * The camera code relaunches capture when permission is granted. The storage code only reports
     * the outcome, so the camera tap must be repeated.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions:Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE),123)
            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
            }
        }
        if (requestCode == 678)
        {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "Storage permission granted", Toast.LENGTH_LONG).show()
            }
            else
            {
                Toast.makeText(this, "Storage permission denied", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Replaces the chatbox listener each time it is called, so repeated profile updates from
     * picset never stack duplicate listeners.
     */
    private fun retrieveMessages(senderid: String, receiverId: String)
    {
        // The list is created once per call and emptied on each snapshot, so every update rebuilds
        // the conversation from the full node.
        chatlists = ArrayList()
        val reference = FirebaseDatabase.getInstance().reference.child("chatbox")
        messagesListener?.let { reference.removeEventListener(it) }
        messagesListener = reference.addValueEventListener(object:ValueEventListener{
            override fun onDataChange(dataSnapshot:DataSnapshot)
            {
                (chatlists as ArrayList<chatbox>).clear()
                for (snapshot in dataSnapshot.children) {
                    val chat = snapshot.getValue(chatbox::class.java)
                    // keep only the messages exchanged between these two users
                    if (chat!!.getreceiver().equals(senderid) && chat.sender.equals(receiverId) || chat!!.getreceiver().equals(receiverId) && chat.sender.equals(senderid))
                        ((chatlists as ArrayList<chatbox>).add(chat))

                    chatsadapter = ChatsAdapter(this@MessageChatActivity, chatlists as ArrayList<chatbox>)
                    recycleV.setAdapter(chatsadapter)

                }
            }



            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@MessageChatActivity,"Message history is empty!!",Toast.LENGTH_SHORT).show()
            }
        })


    }
    /**
     * Writes the message first and then looks up the sender's name for the push; the two requests
     * run independently.
     */
    private fun sendMessagefromUtoReceiver(senderid:String, receiverid: String,message: String)
    {
        val reference = FirebaseDatabase.getInstance().reference
        // push() only generates a unique, time-ordered key locally; nothing is written until
        // setValue.
        val keyid = reference.push().key.toString()
        val map = HashMap<String,String?>()
        map["sender"] = senderid
        map["message"] = message
        map["receiver"] = receiverid
        map["messageId"] = keyid
        // An empty url marks a text entry, while image entries from onActivityResult fill it with
        // the download URL.
        map["url"] = ""
        reference.child("chatbox").child(keyid).setValue(map)
            .addOnCompleteListener(object:OnCompleteListener<Void> {
            override fun onComplete(p0: Task<Void>) {
                if (!p0.isSuccessful) {
                    Toast.makeText(this@MessageChatActivity,
                        "There's something wrong in sending the message",
                        Toast.LENGTH_SHORT)
                        .show()

                }

            }
        })
        // Reads the current user's own record once, to get the display name shown in the
        // notification.
        val database_reference: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(firebaseUser!!.uid)
        database_reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(datasnapshot: DataSnapshot) {
                    val users: users? = datasnapshot.getValue(users::class.java)
                    // notify is checked and cleared only in this callback, after the read returns.
                    if (notify) {
                        sendNotification(receiver, users!!.getusername(), message)
                    }
                    notify = false

                }


            override fun onCancelled (p0: DatabaseError) {
            }
        })
    }
    /**
     * Looks up the receiver's device token and posts one FCM message per matching child; responses
     * and failures are ignored.
     */
    fun sendNotification(receiver:String,username: String?, message:String)
    {
        val ref = FirebaseDatabase.getInstance().reference.child("Tokens")
        // Tokens are keyed by user id, so ordering by key and matching the receiver returns at
        // most that user's single entry.
        val query: Query = ref.orderByKey().equalTo(receiver)
        val firebaseuser:FirebaseUser? = FirebaseAuth.getInstance().currentUser
        query.addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snapshot in dataSnapshot.children) {
                    val token: Token? = snapshot.getValue(Token::class.java)
                    // The body text joins the name and the message; username u1 and message hi
                    // give "u1: hi". A null username becomes the text null.
                    val data = Data(firebaseuser!!.uid,R.drawable.logo_map,username+": "+message,"New Message from Admin: "+username,receiver)
                    val token_local:String = token!!.token.toString()
                    val sender: Sender = Sender(data,token_local)
                    // enqueue sends asynchronously, so this loop does not wait for delivery.
                    apiService!!.sendNotification(sender)!!.enqueue((object : Callback<Response?> {
                        override fun onResponse(call:Call<Response?>,
                            response: retrofit2.Response<Response?>) {
                        }

                        override fun onFailure(call: Call<Response?>, t: Throwable?) {}
                    }))
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * Writes the bitmap as a JPEG under a fixed name in the Pictures collection, so the picker
     * that opens next can offer it.
     */
    private fun saveImageToStorage(bitmap: Bitmap) {
        val imageOutStream : OutputStream?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Android 10 on, the image goes through MediaStore with a relative path, which
            // needs no storage permission.
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "image_screenshot.jpg")
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            val uri = contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            imageOutStream = contentResolver.openOutputStream(uri!!)
        }
        else
        {
            // Before Android 10, this builds a direct file path in the public Pictures folder,
            // which depends on the permission requested in the camera handler.
            val path_photo_sent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()


            val file = File(path_photo_sent, "image_screenshot" + ".jpg")


            imageOutStream = FileOutputStream(file)
        }

        // Quality 100 is the highest JPEG setting. compress writes through the stream, which is
        // then closed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream)
        imageOutStream!!.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==123 && resultCode == RESULT_OK)
        {
            // The camera's result Intent carries its image as a Bitmap under the "data" extra.
            val capturedimage =data?.getParcelableExtra<Bitmap?>("data")

            saveImageToStorage(capturedimage!!)
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Capture does not send anything by itself; after saving, the picker opens and the
            // chosen image goes through the upload branch below.
            startActivityForResult(Intent.createChooser(intent, "Select Image "), 455)
        }
        // A cancelled pick or a result without a Uri is ignored.
        if (requestCode == 455 && resultCode == RESULT_OK && data != null && data.data != null)
        {
            val mImageUri = data.data
            val storageref = FirebaseStorage.getInstance().reference.child("Chat images")
            val ref = FirebaseDatabase.getInstance().reference
            // One pushed key names both the Storage file and the chatbox entry, so each image and
            // its message share an id.
            val unique = ref.push().key.toString()
            val filepath = storageref.child("$unique.jpg")

            val uploadTask: StorageTask<UploadTask.TaskSnapshot> = filepath.putFile(mImageUri!!)
            // DownloadUrlContinuation turns the upload into a task that yields the file's download
            // URL, or fails with the upload error.
            uploadTask.continueWithTask(DownloadUrlContinuation(filepath))
                .addOnCompleteListener(object : OnCompleteListener<Uri?>{
                    override fun onComplete(task: Task<Uri?>) {
                        // A failed upload or URL lookup is dropped here without telling the user.
                        if (task.isSuccessful)
                        {
                            val downloadUrl = task.result
                            val myurl = downloadUrl.toString()
                            val hashmap = HashMap<String, Any?>()
                            hashmap["sender"] = firebaseUser!!.uid
                            hashmap["receiver"] = receiveruId
                            hashmap["message"] = "sent you an image."
                            hashmap["url"] = myurl
                            hashmap["messageId"] = unique

                            // updateChildren on a new key creates the entry with the same fields a
                            // text message has, with url filled in.
                            ref.child("chatbox").child(unique).updateChildren(hashmap)

                        }
                    }

                })

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The chatbox listener is removed from a new reference to the same chatbox path it was
        // attached to.
        setpicListener?.let { referenceReceiver!!.removeEventListener(it) }
        messagesListener?.let { FirebaseDatabase.getInstance().reference.child("chatbox").removeEventListener(it) }
    }
}
