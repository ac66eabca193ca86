/*
 * Robolectric tests of the conversation list, the contact picker and ChatActivity, driven through
 * the Phone helper. Phone sets up the FlareStandIn, contacts and SMS rows, and starts, follows and
 * settles activities. Satellite messages are saved directly as Message rows, and a
 * refresh_messages broadcast makes open screens reload. List rows are read by binding the
 * RecyclerView adapter by hand. Sent commands are checked through Phone.flare.written, cellular
 * SMS through the SmsManager shadow, and dialogs and toasts through Phone and ShadowToast.
 */
package renmevio.flaremessaging

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import renmevio.flaremessaging.activities.ChatActivity
import renmevio.flaremessaging.activities.SelectContactActivity
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.phone.FlareStandIn
import renmevio.flaremessaging.phone.Phone
import renmevio.flaremessaging.utils.PreferenceHelper

/** Jobs 2, 3 and 4: the conversation list, the contact picker and a conversation. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    /**
     * Fixed once per test, so all message times are offsets from the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // A capacity of 80 is what the full-queue test relies on: the first message fits and the
        // second, per its assertions, does not.
        Phone.setUp(FlareStandIn(queueCapacity = 80))
        Phone.addContact("Ana Silva", "+15555550123")
        Phone.addContact("Bob Jones", "+15555550188")
    }

    /**
     * Creates and binds one holder per position rather than waiting for a layout pass. It assumes
     * every row uses view type 0.
     */
    private fun rows(main: Activity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.conversationSosMode)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The address also serves as the stored name. Seconds are derived from the date, as
     * FlareDevice does for incoming messages.
     */
    private fun satellite(address: String, date: Long, text: String, type: Int, read: Int) =
        Message(Phone.app, date, date / 1000, text, type, address, address, read).save()

    @Test
    fun theListMergesSmsAndSatelliteMessagesNewestFirstAndOpensAConversation() {
        // The last argument is the SMS type: 1 is received, 2 is the user's own (shown below with
        // "You:").
        Phone.addSms(1, "+15555550123", now - 7_200_000, "Are you at the trailhead?", 1)
        Phone.addSms(2, "+15555550177", now - 5_000_000, "Call me", 2)
        val main = Phone.startApp().get()
        satellite("+15555550123", now - 3_600_000, "Summit reached", 3, 1)
        satellite("+15555550188", now - 60_000, "Storm coming", 5, 0)
        Phone.app.sendBroadcast(Intent("renmevio.refresh_messages"))
        // Three distinct addresses make three rows once the broadcast reload has run.
        Phone.waitFor { rows(main).size == 3 }

        val rows = rows(main)
        // Newest first: Bob at 1 minute ago, Ana at 1 hour ago (her satellite message beats her
        // 2-hour-old SMS), then the 177 number at about 83 minutes. A known contact shows as "Name
        // (number)", an unknown one as the bare number.
        assertEquals(listOf("Bob Jones (+15555550188)", "Ana Silva (+15555550123)", "+15555550177"),
            rows.map { text(it, R.id.conversationRecipientName) })
        // Each row previews its newest message. Type 3 is the user's own, so Ana's row gets
        // "You:".
        assertEquals(listOf("Storm coming", "You: Summit reached", "You: Call me"), rows.map { text(it, R.id.lastMessagePreview) })
        assertEquals(R.drawable.icon_sat, shadowOf(rows[0].findViewById<android.widget.ImageView>(R.id.sendMethod).drawable).createdFromResId)
        assertEquals(R.drawable.icon_sms, shadowOf(rows[2].findViewById<android.widget.ImageView>(R.id.sendMethod).drawable).createdFromResId)
        // Bob's newest message is type 5 with read 0, so it is bold. The read SMS row below may
        // have no typeface set, which counts as normal.
        assertEquals(Typeface.BOLD, rows[0].findViewById<TextView>(R.id.lastMessagePreview).typeface.style)
        assertEquals(Typeface.NORMAL, rows[2].findViewById<TextView>(R.id.lastMessagePreview).typeface?.style ?: Typeface.NORMAL)

        rows[0].findViewById<View>(R.id.chatRow).performClick()
        val chat = Phone.follow(main).get() as ChatActivity
        assertEquals("+15555550188", chat.address)
        assertEquals("Bob Jones", chat.supportActionBar!!.title)
        // Opening the conversation marks it read.
        assertEquals(1, SugarRecord.find(Message::class.java, "snippet = ?", "Storm coming").single().read)
    }

    @Test
    fun eachAddressShowsItsNewestStoredMessageAndARecycledRowDropsTheBold() {
        // Bob has two messages; the newer one, type 5 and unread, is what his row must show.
        satellite("+15555550188", now - 3_600_000, "Storm forecast?", 3, 1)
        satellite("+15555550188", now - 60_000, "Storm coming", 5, 0)
        satellite("+15555550123", now - 7_200_000, "Summit reached", 5, 1)
        val main = Phone.startApp().get()
        Phone.waitFor { rows(main).size == 2 }
        assertEquals(listOf("Storm coming", "Summit reached"), rows(main).map { text(it, R.id.lastMessagePreview) })

        val list = main.findViewById<RecyclerView>(R.id.conversationSosMode)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // One holder is bound first to Bob's bold row, then to Ana's read row. Both text views
        // must come back to normal, so binding has to reset the style, not only set bold.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(Typeface.NORMAL, holder.itemView.findViewById<TextView>(R.id.lastMessagePreview).typeface.style)
        assertEquals(Typeface.NORMAL, holder.itemView.findViewById<TextView>(R.id.conversationRecipientName).typeface.style)
    }

    @Test
    fun thePickerFiltersOnNameOrNumberAndOffersATypedNumber() {
        val main = Phone.startApp().get()
        main.findViewById<View>(R.id.fab).performClick()
        val picker = Phone.follow(main).get() as SelectContactActivity
        val list = picker.findViewById<RecyclerView>(R.id.conversationList)
        val sendSms = picker.findViewById<TextView>(R.id.sendSMS)
        assertEquals(2, list.adapter!!.itemCount)

        // "ana" matches "Ana Silva", so a name filter ignores case.
        picker.onQueryTextChange("ana")
        assertEquals(1, list.adapter!!.itemCount)
        // "0188" matches only Bob's number. The "Send SMS" offer stays hidden while some contact
        // matches.
        picker.onQueryTextChange("0188")
        Phone.settle()
        assertEquals("Bob Jones", text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.contact))
        assertEquals(View.GONE, sendSms.visibility)

        // With no match, the typed digits are offered, and opened, as +15555550999.
        picker.onQueryTextChange("5555550999")
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals("Send SMS to +15555550999", sendSms.text.toString())
        sendSms.performClick()
        val chat = Phone.follow(picker).get() as ChatActivity
        assertEquals("+15555550999", chat.address)
    }

    private fun openChat(address: String, name: String): ChatActivity {
        // The chat is opened directly with the extras the list would pass.
        val intent = Intent(Phone.app, ChatActivity::class.java).putExtra("thread_id", 0L)
            .putExtra("address", address).putExtra("conversationWith", name)
        return Phone.open(intent).get() as ChatActivity
    }

    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageText).setText(text)
        chat.findViewById<Button>(R.id.send).performClick()
        Phone.settle()
    }

    @Test
    fun aConversationSendsBySatelliteOrByCellularAsThePreferenceSays() {
        // The SMS is stored without the +1 yet still shows in the +15555550123 chat, so addresses
        // are matched after formatting.
        Phone.addSms(1, "5555550123", now - 7_200_000, "Are you at the trailhead?", 1)
        Phone.startApp()
        val chat = openChat("+15555550123", "Ana Silva")
        val shown = { (0 until chat.findViewById<ListView>(R.id.messages).count).map { chat.findViewById<ListView>(R.id.messages).getItemAtPosition(it) } }
        assertEquals(listOf("Are you at the trailhead?"), shown())

        send(chat, "Almost there")
        // Under the default preference, the Flare receives a 01 command ending in the queue flag,
        // the number and the text.
        assertTrue(Phone.flare.written.last { it.startsWith("01=") }.endsWith(",1,+15555550123,Almost there"))
        assertEquals(listOf("Are you at the trailhead?", "You: Almost there"), shown())
        assertEquals("", chat.findViewById<EditText>(R.id.messageText).text.toString())

        // Cellular-only sending needs both network service and SMS capability, so both are set on
        // the telephony shadow.
        PreferenceHelper.setString("send_message_preference", "cellular_only")
        val telephony = shadowOf(Phone.app.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        telephony.setIsSmsCapable(true)
        send(chat, "By cell")
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+15555550123", sms.destinationAddress)
        assertEquals("By cell", sms.text)
    }

    @Test
    fun aFullQueueShowsTheDialogAndNoLinkTheToastAndNothingIsStored() {
        Phone.startApp()
        val chat = openChat("+15555550123", "Ana Silva")
        // The first send leaves too little queue room for the second, so the second shows the
        // full-queue dialog.
        send(chat, "First message fills the queue")
        send(chat, "Second message does not fit")
        assertTrue(Phone.dialogText().startsWith("The satellite message queue is full"))
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        // The failed send leaves its text in the field to try again.
        assertEquals("Second message does not fit", chat.findViewById<EditText>(R.id.messageText).text.toString())

        // Dropping the link makes the next send fail with the Bluetooth toast.
        Phone.flare.link!!.disconnect()
        Phone.settle()
        send(chat, "No link")
        assertEquals("Bluetooth Not Available", ShadowToast.getTextOfLatestToast())
        // Only the one successful satellite send was stored as type 3; neither failed send added a
        // row.
        assertEquals(listOf("First message fills the queue"),
            SugarRecord.find(Message::class.java, "type = 3").map { it.snippet })
    }
}
