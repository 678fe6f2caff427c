/*
 * Exercises the inbox and MessageChatActivity under Robolectric against the test database, with a
 * local HTTP server standing in for FCM so that notification posts can be read back. Each test
 * seeds chatbox messages and chat lists, opens the chat with e1 and checks ordering, left and
 * right rows, recycling of holders, listener cleanup, sending with a notification, image upload
 * with the full-view option and the camera path. setUp points fcm.url at the server before any
 * chat runs, so the Retrofit client built on first send talks to it.
 */
package com.telmeza.office.Manager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import com.sun.net.httpserver.HttpServer
import com.telmeza.office.Manager.AdapterClasses.ChatsAdapter
import com.telmeza.office.Manager.TestSupport.company
import com.telmeza.office.Manager.TestSupport.get
import com.telmeza.office.Manager.TestSupport.idle
import com.telmeza.office.Manager.TestSupport.mainActivity
import com.telmeza.office.Manager.TestSupport.put
import com.telmeza.office.Manager.TestSupport.rows
import com.telmeza.office.Manager.TestSupport.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The server and the queue sit in the companion, so every test in the class shares one server
     * on one port.
     */
    companion object {
        /** Bodies POSTed to fcm/send; the server on this machine stands where FCM would. */
        val posts = LinkedBlockingQueue<String>()
        /**
         * Port 0 lets the system choose a free port, and the lazy start means the server runs only
         * once setUp first reads its address.
         */
        val server: HttpServer by lazy {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/fcm/send") { exchange ->
                    posts.add(exchange.requestBody.readBytes().decodeToString())
                    // Answering with success 1 and an exact Content-Length lets Retrofit parse a
                    // complete Response body.
                    val answer = """{"success":1}""".toByteArray()
                    exchange.sendResponseHeaders(200, answer.size.toLong())
                    exchange.responseBody.use { it.write(answer) }
                }
                start()
            }
        }
    }

    /**
     * Holds the id that company() returns; it serves below as the signed-in side of every chat and
     * as the ChatLists owner.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        // Set before any chat sends, because the client reads fcm.url only when it first builds
        // its Retrofit.
        System.setProperty("fcm.url", "http://127.0.0.1:${server.address.port}/")
        me = company()
        // e1 needs a token, since the send test checks that the post is addressed to it.
        put("Tokens/e1/token", "token-e1")
    }

    /**
     * Writes a message with messageId equal to its key and without time or isSeen, so those fields
     * read as empty text and false. Keys such as "-1" and "-2" sort in the order the tests write
     * them.
     */
    private fun message(key: String, from: String, to: String, text: String, url: String = "") =
        put("chatbox/$key", mapOf("sender" to from, "receiver" to to, "message" to text, "messageId" to key, "url" to url))

    private fun chat(): Pair<MessageChatActivity, RecyclerView> {
        // Every chat test opens the conversation with e1, and idle lets the database listeners
        // deliver before any view is read.
        val chat = Robolectric.buildActivity(MessageChatActivity::class.java, Intent().putExtra("receiver_id", "e1")).setup().get()
        idle()
        return chat to chat.findViewById(R.id.recycleV)
    }

    @Test
    fun inboxListsPartnersByLatestMessageAndOpensTheChat() {
        put("users/e3", TestSupport.user("e3", "Cara"))
        for (partner in listOf("e1", "e2", "e3")) put("ChatLists/$me/$partner/id", partner)
        message("-1", "e1", me, "a")
        message("-2", me, "e2", "b")
        message("-3", "e3", me, "c")
        message("-4", me, "e1", "a again")
        val main = mainActivity()
        shadowOf(main).clickMenuItem(R.id.inbox)
        // The inbox is started from the intent that the menu click queued, so it opens exactly as
        // the app would open it.
        val inbox = Robolectric.buildActivity(MainActivity2::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        assertEquals("Chat Lists", inbox.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.text)
        val list = rows(inbox.findViewById<ViewPager>(R.id.view_pager).findViewById(R.id.recyclerView))
        assertEquals(listOf("Asha", "Cara", "Ben"), list.map { texts(it).first() })

        list[0].performClick()
        val next = shadowOf(inbox).nextStartedActivity
        assertEquals(MessageChatActivity::class.java.name, next.component!!.className)
        assertEquals("e1", next.getStringExtra("receiver_id"))
    }

    /**
     * Only messages between me and e1 appear: -3 comes from e2 and is dropped. Only the sent row
     * has a rightImage view, which gives true, false, false for hi, hello and the image text.
     */
    @Test
    fun chatShowsOnlyTheTwoUsersMessagesLeftAndRight() {
        message("-1", me, "e1", "hi")
        message("-2", "e1", me, "hello")
        message("-3", "e2", me, "not this chat")
        message("-4", "e1", me, "sent you an image.")
        val (chat, list) = chat()
        assertEquals("Asha", chat.findViewById<TextView>(R.id.username_at_toolbar).text.toString())
        val shown = rows(list)
        assertEquals(listOf("hi", "hello", "sent you an image."), shown.map { it.findViewById<TextView>(R.id.show_msg).text.toString() })
        assertEquals(listOf(true, false, false), shown.map { it.findViewById<View>(R.id.rightImage) != null })
        // without a URL the image text is a plain message
        assertEquals(View.GONE, shown[2].findViewById<ImageView>(R.id.leftImage).visibility)
    }

    @Test
    fun aRecycledRowShowsItsOwnMessageAndStatus() {
        message("-1", "e1", me, "sent you an image.", "file:///photo.png")
        val (_, list) = chat()
        val row = (list.adapter as ChatsAdapter).createViewHolder(list, 0)
        (list.adapter as ChatsAdapter).bindViewHolder(row, 0)
        // Writing -2 makes it the last message, and this moves the status line onto position 1.
        message("-2", "e1", me, "hello")
        // the holder of the last image row shows an image, then the new last row, a text
        for (position in 0..1) (list.adapter as ChatsAdapter).bindViewHolder(row, position)
        // After the rebind, the text is visible, the image from the earlier binding is hidden and
        // the status line shows for the last row.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(row.show_msg, row.leftImage, row.text_seen).map { it!!.visibility })
        assertEquals(listOf("hello", "Sent"), listOf(row.show_msg, row.text_seen).map { it!!.text.toString() })
        assertEquals(0, (row.text_seen!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    /**
     * Two writes to e1's phone fire the existing listeners again but add none, so the count stays
     * at one per kind until destroy removes them all.
     */
    @Test
    fun theChatHoldsOneListenerOfEachKindAndDropsThemAtDestroy() {
        // Reads the database's private listener map by reflection, because the count is not
        // exposed any other way.
        val listeners = FirebaseDatabase::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        val chat = Robolectric.buildActivity(MessageChatActivity::class.java, Intent().putExtra("receiver_id", "e1")).setup()
        idle()
        put("users/e1/phone", "1")
        put("users/e1/phone", "2")
        assertEquals(2, (listeners.get(FirebaseDatabase.getInstance()) as Map<*, *>).size)
        chat.pause().stop().destroy()
        assertEquals(0, (listeners.get(FirebaseDatabase.getInstance()) as Map<*, *>).size)
    }

    @Test
    fun sendingWritesTheMessageAndNotifiesTheReceiver() {
        val (chat, _) = chat()
        chat.findViewById<View>(R.id.send_message).performClick()
        idle()
        assertEquals("You can not send empty messages!!! write something please", ShadowToast.getTextOfLatestToast())
        assertEquals(null, get("chatbox"))

        chat.findViewById<EditText>(R.id.text_msg).setText("On site?")
        chat.findViewById<View>(R.id.send_message).performClick()
        idle()
        val sent = (get("chatbox") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf(me, "e1", "On site?"), listOf(sent["sender"], sent["receiver"], sent["message"]))
        // Retrofit posts on its own thread, so the test waits up to ten seconds for the server to
        // receive the body.
        val post = posts.poll(10, TimeUnit.SECONDS)!!
        assertTrue(post, post.contains("\"to\":\"token-e1\"") && post.contains("Boss: On site?"))

        // later changes to the sender or the token send nothing again
        chat.notify = true
        put("users/$me/share", "OFF")
        put("Tokens/e1/token", "token-new")
        assertNull(posts.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun aPickedImageIsUploadedAndOffersTheFullView() {
        val (chat, list) = chat()
        chat.findViewById<View>(R.id.attach_file).performClick()
        val file = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        // The picker result needs a real file, so the bundled test picture is copied into a
        // temporary one that is deleted when the JVM exits.
        javaClass.getResourceAsStream("/picture.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        val image = rows(list).single().findViewById<ImageView>(R.id.rightImage)
        assertEquals(View.VISIBLE, image.visibility)

        image.performClick()
        val options = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Item 0 of the options dialog is the entry that opens the full view.
        options.listView.performItemClick(null, 0, 0)
        val full = shadowOf(chat).nextStartedActivity
        assertEquals(ViewFullImageActivity::class.java.name, full.component!!.className)
        assertTrue(File(Uri.parse(full.getStringExtra("url")).path!!).readBytes().contentEquals(file.readBytes()))
    }

    @Test
    fun aCameraPhotoIsSavedAndThePickerOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val (chat, _) = chat()
        chat.findViewById<View>(R.id.camera).performClick()
        val capture = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))

        val columns = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE)
        chat.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("image_screenshot.jpg", "image/jpeg"), listOf(it.getString(0), it.getString(1)))
        }
        val picker = shadowOf(chat).nextStartedActivityForResult
        // The test pins the request code that the picker is started with.
        assertEquals(455, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }
}
