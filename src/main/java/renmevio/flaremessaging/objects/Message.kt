/*
 * Models a message entry persisted through Sugar ORM's SugarRecord. An instance comes from the
 * no-argument constructor, from the field constructor, or from fromCursor, which copies whichever
 * known columns a Cursor exposes. The field constructor and fromCursor both pass the address
 * through PhoneNumberFormatter unless it equals App.SOS_MESSAGE_ADDRESS. The companion comparators
 * sort messages by date, either oldest first or newest first.
 */
package renmevio.flaremessaging.objects

import android.content.Context
import android.database.Cursor
import com.orm.SugarRecord
import java.util.Comparator
import renmevio.flaremessaging.App
import renmevio.flaremessaging.utils.PhoneNumberFormatter

class Message : SugarRecord<Message> {

    /**
     * Set only by fromCursor, from a lowercase thread_id column; the field constructor leaves it
     * at 0.
     */
    var thread_id: Long = 0

    var snippet = ""
    var type = 2
    var address = ""
    var name = ""
    var read = 1
    var date: Long = 0
    var sent = 0
    var seconds: Long = 0

    /**
     * Sugar ORM needs a no-argument constructor to build records when it loads them; the fields
     * keep their declared defaults.
     */
    constructor() : super() {}

    /**
     * read has no default and must always be passed. type defaults to 0 here, while the field's
     * own default is 2, so an unspecified type differs between the two constructors.
     */
    constructor(
        context: Context, date: Long = 0, seconds: Long = 0, snippet: String = "",
        type: Int = 0, address: String = "", name: String = "", read: Int, sent: Int = 0
    ) : super() {
        this.date = date
        this.snippet = snippet
        this.type = type
        // The SOS address is stored as given; any other address is replaced by
        // PhoneNumberFormatter's result.
        this.address =
                if (address == App.SOS_MESSAGE_ADDRESS) address else PhoneNumberFormatter.getFormattedPhoneNumber(
                    context,
                    address
                )
        this.name = name
        this.sent = sent
        this.seconds = seconds
        this.read = read
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Only columns
     * that exist are copied, and any field whose column is missing keeps its current value. For
     * most fields the lowercase column name is tried first and the uppercase one only when the
     * lowercase name is absent.
     */
    fun fromCursor(cursor: Cursor, context: Context) {

        if (cursor.getColumnIndex("thread_id") != -1) {
            thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"))
        }

        if (cursor.getColumnIndex("id") != -1) {
            id = cursor.getLong(cursor.getColumnIndex("id"))
        } else if (cursor.getColumnIndex("ID") != -1) {
            id = cursor.getLong(cursor.getColumnIndex("ID"))
        }

        if (cursor.getColumnIndex("date") != -1) {
            date = cursor.getLong(cursor.getColumnIndex("date"))
        } else if (cursor.getColumnIndex("DATE") != -1) {
            date = cursor.getLong(cursor.getColumnIndex("DATE"))
        }

        if (cursor.getColumnIndex("snippet") != -1) {
            snippet = cursor.getString(cursor.getColumnIndex("snippet"))
        } else if (cursor.getColumnIndex("SNIPPET") != -1) {
            snippet = cursor.getString(cursor.getColumnIndex("SNIPPET"))
        }

        if (cursor.getColumnIndex("type") != -1) {
            type = cursor.getInt(cursor.getColumnIndex("type"))
        } else if (cursor.getColumnIndex("TYPE") != -1) {
            type = cursor.getInt(cursor.getColumnIndex("TYPE"))
        }

        // The formatted address is also written to name, which overwrites any earlier name.
        if (cursor.getColumnIndex("address") != -1) {
            var address = cursor.getString(cursor.getColumnIndex("address"))
            if (address != App.SOS_MESSAGE_ADDRESS) {
                address = PhoneNumberFormatter.getFormattedPhoneNumber(context, address)
            }
            this.address = address
            this.name = address
        } else if (cursor.getColumnIndex("ADDRESS") != -1) {
            var address = cursor.getString(cursor.getColumnIndex("ADDRESS"))
            if (address != App.SOS_MESSAGE_ADDRESS) {
                address = PhoneNumberFormatter.getFormattedPhoneNumber(context, address)
            }
            this.address = address
            this.name = address
        }

        if (cursor.getColumnIndex("read") != -1) {
            read = cursor.getInt(cursor.getColumnIndex("read"))
        } else if (cursor.getColumnIndex("READ") != -1) {
            read = cursor.getInt(cursor.getColumnIndex("READ"))
        }

        // SENT and SECONDS are looked up only in uppercase.
        if (cursor.getColumnIndex("SENT") != -1) {
            sent = cursor.getInt(cursor.getColumnIndex("SENT"))
        }

        if (cursor.getColumnIndex("SECONDS") != -1) {
            seconds = cursor.getLong(cursor.getColumnIndex("SECONDS"))
        }

    }

    companion object {

        /**
         * Sorts ascending by date. For dates 5 and 9, compare returns a negative value, so the
         * message dated 5 comes first.
         */
        var COMPARE_BY_DATE: Comparator<Message> = object : Comparator<Message> {
            override fun compare(message1: Message, message2: Message): Int {
                return message1.date.compareTo(message2.date)
            }
        }

        /**
         * The arguments are swapped, so the same pair sorts the message dated 9 before the one
         * dated 5.
         */
        var COMPARE_BY_DATE_DESC: Comparator<Message> = object : Comparator<Message> {
            override fun compare(message1: Message, message2: Message): Int {
                return message2.date.compareTo(message1.date)
            }
        }

    }

}
