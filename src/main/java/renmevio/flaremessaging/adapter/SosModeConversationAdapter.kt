/*
 * Fills a RecyclerView list with one row per Message, showing the contact name, a snippet, an SMS
 * or satellite icon, unread styling and a relative timestamp, and opens ChatActivity when a row is
 * tapped. onCreateViewHolder inflates a row and ItemHolder looks up its views once.
 * onBindViewHolder then calls loadValues, which fills those views and stores the thread id,
 * address and photo URI in view tags. The click listener set in init reads those tags back, so
 * every row must be bound before it can be tapped. The names and contactPhotos maps are keyed by
 * address and read by every holder.
 */
package renmevio.flaremessaging.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap

import org.joda.time.Days
import org.joda.time.LocalDate

import renmevio.flaremessaging.R
import renmevio.flaremessaging.activities.ChatActivity
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.utils.UserAvatarUtils

/**
 * Rows follow the order of conversations; an address missing from names shows as the raw address,
 * and one missing from contactPhotos gets a generated avatar.
 */
class SosModeConversationAdapter(
    private val conversations: ArrayList<Message>,
    private val context: Context,
    private val names: HashMap<String, String>,
    private val contactPhotos: HashMap<String, String>
) : RecyclerView.Adapter<SosModeConversationAdapter.ItemHolder>() {

    /**
     * Holders are reused for other positions, so loadValues must set every view and tag in each
     * branch rather than relying on what a previous row left.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.loadValues(conversations[position])
    }

    override fun getItemCount(): Int {
        return conversations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val inflater = LayoutInflater.from(context)
        // The false argument keeps the row detached, because RecyclerView attaches the view
        // itself.
        val view = inflater.inflate(R.layout.conversation_list_row, parent, false)
        return ItemHolder(view)
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mainContentHolder: RelativeLayout = itemView.findViewById(R.id.chatRow)
        private val conversationWith: TextView = itemView.findViewById(R.id.conversationRecipientName)
        private val conversationBlurb: TextView = itemView.findViewById(R.id.lastMessagePreview)
        private val conversationLastMessageDateTime: TextView = itemView.findViewById(R.id.lastMessageDateTime)
        private val messageSendMethod: ImageView = itemView.findViewById(R.id.sendMethod)
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val sendMethodHolder: LinearLayout = itemView.findViewById(R.id.sendMethodHolder)
        private val dash: TextView = itemView.findViewById(R.id.dash)

        /**
         * Runs once per holder, so the listener reads the tags when tapped instead of capturing
         * one message.
         */
        init {
            dash.visibility = View.VISIBLE
            messageSendMethod.visibility = View.VISIBLE

            // A tap opens the conversation that loadValues tagged this row with.
            mainContentHolder.setOnClickListener {
                // Both casts need loadValues to have set the tags first, since they are null on a
                // holder that was never bound.
                val address = conversationWith.tag as String
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("thread_id", mainContentHolder.tag as Long)
                intent.putExtra("address", address)
                intent.putExtra("conversationWith", names[address] ?: address)
                // The nullable cast passes null when the row uses a generated avatar instead of a
                // contact photo.
                intent.putExtra("contactImageUri", avatar.tag as String?)
                context.startActivity(intent)
            }
        }

        fun loadValues(message: Message) {
            // A name that differs from the address shows both, as in "Ann (5551234)". Without a
            // map entry, message.name is left unchanged and still feeds avatar generation below.
            if (names.containsKey(message.address)) {
                if (names[message.address] != message.address) {
                    conversationWith.text = names[message.address] + " (${message.address})"
                } else {
                    conversationWith.text = names[message.address]
                }
                message.name = names[message.address]!!
            } else {
                conversationWith.text = message.address
            }

            // Types 2 and 3 are messages sent by the user
            if (message.type == 2 || message.type == 3) {
                conversationBlurb.text = "You: " + message.snippet
            } else {
                conversationBlurb.text = message.snippet
            }

            // Types 1 and 2 went over SMS, everything else over satellite
            if (message.type == 1 || message.type == 2) {
                messageSendMethod.setImageResource(R.drawable.icon_sms)
            } else {
                messageSendMethod.setImageResource(R.drawable.icon_sat)
            }

            // Both branches set the style, because recycled holders keep the typeface from their
            // previous row. The normal one is made from the current typeface, as a style of NORMAL
            // alone leaves a bold typeface bold.
            if (message.read == 0) {
                conversationBlurb.setTypeface(conversationBlurb.typeface, Typeface.BOLD)
                // Reads conversationBlurb's typeface, which the previous line just made bold, so
                // the two lines must keep this order.
                conversationWith.setTypeface(conversationBlurb.typeface, Typeface.BOLD)
            } else {
                conversationBlurb.setTypeface(Typeface.create(conversationBlurb.typeface, Typeface.NORMAL), Typeface.NORMAL)
                // Reuses the normal typeface that the line above created for conversationBlurb.
                conversationWith.setTypeface(conversationBlurb.typeface, Typeface.NORMAL)
            }

            // Passing the current time in makes the formatter compare against one explicit "now".
            conversationLastMessageDateTime.text = getFormattedHumanReadableTime(message.date, System.currentTimeMillis())

            val picture = contactPhotos[message.address]
            if (picture == null) {
                val default = UserAvatarUtils.fetchAvatarForUser(context.applicationContext, message.name)
                avatar.setImageDrawable(default)
                // Clearing the tag stops a recycled holder from sending the previous row's photo
                // URI in the click intent.
                avatar.tag = null
            } else {
                avatar.setImageURI(Uri.parse(picture))
                avatar.tag = picture
            }

            mainContentHolder.tag = message.thread_id
            conversationWith.tag = message.address
        }

        /**
         * Compares calendar dates, not 24-hour spans: under one day gives "3:05 PM", one to seven
         * days gives "Tue - 3:05 PM", and anything older gives "Mar 4 - 3:05 PM".
         */
        fun getFormattedHumanReadableTime(thenJodaTime: Long, nowJodaTime: Long): String {
            val timestamp: String
            // Values of at most 10 digits are treated as seconds and converted to milliseconds
            val properThenJodaTime: Long = if (thenJodaTime.toString().length <= 10) thenJodaTime * 1000 else thenJodaTime
            // LocalDate uses the default time zone, so 23:59 yesterday already counts as one day.
            // A future date gives a negative count and takes the time-only branch.
            val daysSince = Days.daysBetween(LocalDate(properThenJodaTime), LocalDate(nowJodaTime)).days
            timestamp = if (daysSince < 1) {
                SimpleDateFormat("h:mm a").format(properThenJodaTime)
            } else if (daysSince <= 7) {
                SimpleDateFormat("E - h:mm a").format(properThenJodaTime)
            } else {
                SimpleDateFormat("MMM d - h:mm a").format(properThenJodaTime)
            }
            return timestamp
        }
    }
}
