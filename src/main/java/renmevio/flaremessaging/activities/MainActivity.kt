/*
 * Shows the conversation list: one row per correspondent, built from the phone's SMS threads and
 * the app's own stored messages, with contact names and photos filled in afterwards. Loading runs
 * as a chain: fetchConversations, then getSatelliteMessageCursor, then getContactNames. Each step
 * reads in doAsync and hands its results to the next step on the UI thread. The conversations list
 * and the names and contactPhotos maps are the same objects given to the adapter, so they are
 * changed in place and then followed by a notify call. A refresh runs on every resume and on each
 * refresh broadcast, and onResume also starts the background messaging services.
 */
package renmevio.flaremessaging.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.PermissionChecker
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.orm.SugarDb
import com.orm.SugarRecord

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import net.danlew.android.joda.JodaTimeAndroid

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import renmevio.flaremessaging.App
import renmevio.flaremessaging.R
import renmevio.flaremessaging.adapter.SosModeConversationAdapter
import renmevio.flaremessaging.messaging.BatteryLifeService
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.messaging.SignalStrengthService
import renmevio.flaremessaging.messaging.RenmevioBLEService
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.sos.StartGeosService
import renmevio.flaremessaging.utils.PreferenceHelper

class MainActivity : SOSEnabledActivity() {

    val TAG = "MainActivity"

    lateinit var conversationAdapter: SosModeConversationAdapter

    /**
     * This is the same list instance handed to the adapter, and it is never reassigned. Its
     * content is only swapped (clear, then addAll) inside uiThread blocks.
     */
    private val conversations = ArrayList<Message>()
    /**
     * Display names keyed by message address, kept for the activity's lifetime. getContactNames
     * skips any address already present, including addresses whose stored name fell back to the
     * raw address.
     */
    private val names = HashMap<String, String>()
    /**
     * Photo URI strings keyed by address. An entry is written only when the contact lookup returns
     * a non-null photo.
     */
    private val contactPhotos = HashMap<String, String>()

    /**
     * Set to false when a refresh chain starts, and set to true once the local-store merge in
     * getSatelliteMessageCursor has sorted its list.
     */
    private var conversationsFetched = false

    /**
     * Any "renmevio.refresh_messages" broadcast rebuilds the whole list while this activity is
     * registered.
     */
    private val refreshConversations = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            fetchConversations()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JodaTimeAndroid.init(this)
        // Initialised here so that onResume can read sos_mode_on from PreferenceHelper.
        PreferenceHelper.init(this, null)
        this.createNotificationChannel()
        this.createNotificationChannelSOS()
        setContentView(R.layout.activity_main)
        super.showRegistration = true
        // Registered in onCreate and unregistered only in onDestroy, so broadcasts arriving while
        // the activity is stopped still trigger a refetch.
        registerReceiver(refreshConversations, IntentFilter("renmevio.refresh_messages"))

        findViewById<Toolbar>(R.id.toolbar).elevation = 0f
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The activity keeps mutating these same list and map instances afterwards and signals
        // each change through the adapter's notify methods.
        conversationAdapter = SosModeConversationAdapter(conversations, this, names, contactPhotos)

        initRecycleview()

        // finish() only schedules closing, so the rest of onCreate still runs and the button
        // listener below is set either way.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(applicationContext, SelectContactActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, in addition to the broadcast-driven refreshes.
        fetchConversations()

        // Each service start sits in its own try, so a failure starting one does not stop the
        // others or the steps below.
        try {
            val intent = Intent(this, RenmevioBLEService::class.java)
            startService(intent)
        } catch (e: Exception) {
        }

        try {
            startService(Intent(this, SignalStrengthService::class.java))
        } catch (e: Exception) {
        }

        try {
            startService(Intent(this, BatteryLifeService::class.java))
        } catch (e: Exception) {
        }

        getNewestUnsentMessage()

        // While the stored sos_mode_on flag is true, the SOS service is started again on each
        // resume through the application context.
        if (PreferenceHelper.getBoolean("sos_mode_on", false)) {
            val intent = Intent(App.context, StartGeosService::class.java)
            App.context.startService(intent)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(applicationContext, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    // Newest stored message that is still marked as not sent
    private fun getNewestUnsentMessage(): Message? {
        // Any exception, including one from opening the database, ends in null. The cursor and
        // database are closed on both the found and the not-found paths.
        try {
            val sugar = SugarDb(FlareDevice.mContext)
            val db = sugar.readableDatabase
            val tableName = SugarRecord.getTableName(Message::class.java)
            // With sent = 0 and ORDER BY date DESC, the first row is the latest unsent message.
            // For example, unsent rows dated 100 and 250 yield the one dated 250.
            val cursor = db.rawQuery("Select id, date, snippet, " +
                    "type, address, name, sent FROM " + tableName + " WHERE sent = 0 " +
                    "ORDER BY date DESC", null)
            if (cursor.moveToFirst()) {
                val message = Message()
                message.fromCursor(cursor, FlareDevice.mContext!!)
                cursor.close()
                sugar.close()
                return message
            }
            cursor.close()
            sugar.close()
        } catch (e: Exception) {

        }
        return null
    }

    private fun initRecycleview() {
        val recyclerView: RecyclerView = findViewById(R.id.conversationSosMode)
        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.adapter = conversationAdapter
    }

    /**
     * Fetches Messages and classifies them according to sender and latest message. Lets the adapter know that data has been updated when done.
     */
    fun fetchConversations() {
        // Cleared for the whole chain; getSatelliteMessageCursor sets it back to true once its
        // merge is done.
        conversationsFetched = false
        // Without READ_SMS the SMS step is skipped, and the merge runs on whatever the list
        // already holds.
        if (PermissionChecker.checkSelfPermission(applicationContext, android.Manifest.permission.READ_SMS) == PermissionChecker.PERMISSION_GRANTED) {
            //Read sms messages
            doAsync {
                val smsURI = Telephony.Sms.CONTENT_URI
                val columns = arrayOf("thread_id", "MAX(date) AS date", "body AS snippet", "type", "address", "person")
                val sortOrder = "date desc"
                // The provider wraps the selection in parentheses, so this text turns the clause
                // into WHERE (thread_id) GROUP BY (thread_id), giving one row per thread. In
                // SQLite, a bare column beside MAX(date) comes from the row with the newest date,
                // so snippet holds that thread's latest body.
                val cursor = contentResolver.query(smsURI, columns, "thread_id) GROUP BY (thread_id", null, sortOrder)!!

                val messages = ArrayList<Message>()

                while (cursor.moveToNext()) {
                    val message = Message()
                    message.fromCursor(cursor, applicationContext)
                    messages.add(message)
                }

                cursor.close()

                // The shared list is replaced on the UI thread, only after every row has been read.
                uiThread {
                    conversations.clear()
                    conversations.addAll(messages)
                    conversationAdapter.notifyDataSetChanged()
                    // Started only after the SMS rows are in place, so the merge compares stored
                    // messages against them.
                    getSatelliteMessageCursor()
                }
            }
        } else {
            getSatelliteMessageCursor()
        }
    }

    /**
     * Merges the locally stored messages into the conversation list, keeping the newest message per address.
     */
    fun getSatelliteMessageCursor() {
        // Merged off the UI thread into a copy, which replaces the shown list once done.
        val merged = ArrayList(conversations)
        doAsync {
            try {
                val sugar = SugarDb(applicationContext)
                val db = sugar.getReadableDatabase()
                val tableName = SugarRecord.getTableName(Message::class.java)

                // Rows whose type is 6 are left out. Grouping by address with MAX(date) leaves one
                // row per address, carrying that address's newest date.
                val cursor = db.rawQuery("Select id, MAX(date) AS date, seconds, " +
                        "snippet, type, address, name, sent, read FROM " + tableName + " WHERE type != 6" +
                        " GROUP BY address" , arrayOf<String>())

                while (cursor.moveToNext()) {
                    val message = Message()
                    message.fromCursor(cursor, applicationContext)

                    var found = false
                    for (conversation in merged) {
                        if (conversation.address == message.address) {
                            // Suppose the list has address A dated 100 and the stored row for A is
                            // dated 150. Then A takes the stored snippet, date, read flag and
                            // type. If the stored row were dated 80, A would stay as it is but
                            // still count as found, so no second row for A is added.
                            if (message.date > conversation.date) {
                                conversation.snippet = message.snippet
                                conversation.date = message.date
                                conversation.read = message.read
                                conversation.type = message.type
                                found = true
                                break
                            }
                            found = true
                        }
                    }
                    // A stored address with no match is appended as a new row, except for the
                    // three SOS addresses defined in App.
                    if (!found && message.address != App.SOS_MESSAGE_ADDRESS) {
                        if(!message.address.equals(App.SOS_END_MESSAGE_ADDRESS) && !message.address.equals(App.SOS_INITIATE)) {
                            merged.add(message)
                        }
                    }
                }
                cursor.close()
                sugar.close()
                // Sorted with Message.COMPARE_BY_DATE_DESC because newly added rows were appended
                // at the end.
                Collections.sort(merged, Message.COMPARE_BY_DATE_DESC)
                conversationsFetched = true

                uiThread {
                    conversations.clear()
                    conversations.addAll(merged)
                    conversationAdapter.notifyDataSetChanged()
                    // Names are looked up only after the merged list is shown, so the positions
                    // passed to notify match the visible rows.
                    getContactNames()
                }
            } catch (exception: Exception) {
                // On any error the merge result is discarded: the shown list keeps its previous
                // contents and no name lookup follows.
                exception.printStackTrace()
            }
        }
    }

    /**
     * Get contact names for all conversations
     */
    fun getContactNames() {
        if (PermissionChecker.checkSelfPermission(applicationContext, android.Manifest.permission.READ_CONTACTS) == PermissionChecker.PERMISSION_GRANTED) {
            // Iterates a snapshot, so each position refers to the list as it was shown when the
            // lookup began.
            val shown = ArrayList(conversations)
            doAsync {
                for ((pos, conversation) in shown.withIndex()) {
                    if (names.containsKey(conversation.address))
                        continue

                    var foundContact = true
                    var name: String
                    var photo: String? = null

                    // PhoneLookup matches the address as a phone number. The address is
                    // URI-encoded because it is appended as a path segment.
                    val contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(conversation.address))
                    val phoneCursor = contentResolver.query(contactUri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI), null, null, null)!!
                    if (phoneCursor.count > 0) {
                        phoneCursor.moveToFirst()
                        name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        photo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
                    } else {
                        name = conversation.address
                        foundContact = false
                        // No matching contact, fall back to the address
                    }
                    phoneCursor.close()
                    // The maps the adapter reads are written on the UI thread, before notify posts
                    // its refresh there.
                    uiThread {
                        names.put(conversation.address, name)
                        if (photo != null)
                            contactPhotos.put(conversation.address, photo)
                    }
                    // Rows with no matching contact get no item refresh.
                    if (foundContact)
                        notify(pos)
                }
            }
        } else {
            // Without READ_CONTACTS, the whole list is redrawn once with whatever names are
            // already cached.
            conversationAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Requests the adapter to update the item at the given position
     */
    private fun notify(pos: Int) {
        // Called from the background lookup loop, so the item refresh is posted to the UI thread
        // through uiThread.
        doAsync {
            uiThread {
                conversationAdapter.notifyItemChanged(pos)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered, and the try keeps that from
        // breaking onDestroy.
        try {
            unregisterReceiver(refreshConversations)
        } catch (e: Exception) {
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            123 -> {
                // For request code 123, a single granted permission is enough to refetch. If none
                // was granted, nothing happens.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    fetchConversations()
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = "renmevio-notification"
            val description = "Renmevio Messaging App Notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id and its user-visible name are the same string.
            val channel = NotificationChannel(notificationChannel, notificationChannel, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again on every onCreate with the same id does not create a duplicate
            // channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotificationChannelSOS() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = "renmevio-notification-sos"
            val description = "Renmevio Messaging App Notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Same setup as createNotificationChannel under a separate id, so SOS notifications
            // get their own channel settings.
            val channel = NotificationChannel(notificationChannel, notificationChannel, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
