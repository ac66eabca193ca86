/*
 * Shows one conversation. It merges the stored Message rows for an address, leaving out type 10
 * log entries, with the phone's SMS rows whose address matches. The merged list is sorted by date
 * and shown as text, prefixed "You: " for the user's own messages. New text goes out through
 * SendMessageUtil. loadMessages runs on create, after each send that does not report ERROR, and on
 * every local "renmevio.refresh_messages" broadcast. That receiver is registered in onCreate and
 * unregistered in onDestroy. onResume refreshes the send-method icon from the send preference.
 */
package renmevio.flaremessaging.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Telephony
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.orm.SugarRecord

import java.util.Collections

import renmevio.flaremessaging.App
import renmevio.flaremessaging.R
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.utils.SendMessageUtil

/**
 * One conversation: the stored messages and the SMS exchanged with an address, oldest first, and
 * a field to send a new one by the way the send preference decides.
 */
class ChatActivity : AppCompatActivity() {

    lateinit var address: String
    lateinit var conversationWith: String
    private lateinit var messagesAdapter: ArrayAdapter<String>

    private val refreshMessages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadMessages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        address = intent.getCharSequenceExtra("address").toString()
        // Without a conversationWith extra, the title shows the bare address.
        conversationWith = intent.getCharSequenceExtra("conversationWith")?.toString() ?: address

        supportActionBar!!.title = conversationWith
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        messagesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.messages).adapter = messagesAdapter
        findViewById<Button>(R.id.send).setOnClickListener { sendMessage() }

        // Not exported, so only this app's own broadcasts reach it. Other screens and FlareDevice
        // send this action after storing or sending messages.
        ContextCompat.registerReceiver(this, refreshMessages, IntentFilter("renmevio.refresh_messages"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so a send-preference change made in another screen shows on return.
        findViewById<ImageView>(R.id.sendMethod).setImageResource(
            if (SendMessageUtil.isSendingBySatellite(this)) R.drawable.icon_sat else R.drawable.icon_sms)
    }

    /**
     * Reads the conversation again and marks its stored messages read.
     */
    fun loadMessages() {
        val messages = ArrayList<Message>()
        // Each unread stored message is marked read and saved as it is loaded. Opening or
        // refreshing a chat therefore clears the unread (bold) state that the conversation list
        // shows.
        val stored = SugarRecord.find(Message::class.java, "address = ? and type != 10", address)
        for (message in stored) {
            if (message.read == 0) {
                message.read = 1
                message.save()
            }
        }
        messages.addAll(stored)

        // Without READ_SMS only the app's stored messages appear.
        if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.READ_SMS) == PermissionChecker.PERMISSION_GRANTED) {
            val columns = arrayOf("date", "body AS snippet", "type", "address")
            // The whole SMS table is read in date order and filtered row by row below, so the cost
            // grows with the whole inbox, not just this conversation.
            contentResolver.query(Telephony.Sms.CONTENT_URI, columns, null, null, "date asc")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val message = Message()
                    message.fromCursor(cursor, applicationContext)
                    // SMS addresses are compared as Message formats them.
                    if (message.address == address) messages.add(message)
                }
            }
        }
        // Needed because stored rows come back in no set order and are simply followed by the SMS
        // rows. For example, an SMS from two hours ago lands ahead of a stored satellite message
        // from one hour ago.
        Collections.sort(messages, Message.COMPARE_BY_DATE)

        // Cleared first so that repeated loads replace the list rather than append duplicates.
        messagesAdapter.clear()
        // Types 2 and 3 are the user's own, as in the conversation list.
        messagesAdapter.addAll(messages.map { if (it.type == 2 || it.type == 3) "You: " + it.snippet else it.snippet })
    }

    private fun sendMessage() {
        val field = findViewById<EditText>(R.id.messageText)
        val text = field.text.toString()
        // Blank or whitespace-only text is ignored without any feedback.
        if (text.isBlank()) return
        // The last argument is true only when this conversation is with App.SOS_MESSAGE_ADDRESS.
        val status = SendMessageUtil.send(address, conversationWith, text, this, address == App.SOS_MESSAGE_ADDRESS)
        // On ERROR SendMessageUtil has told the user why, and the text stays to send again.
        if (status != SendMessageUtil.Companion.SendStatus.ERROR) {
            field.setText("")
            loadMessages()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow closes the chat.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(refreshMessages)
    }
}
