// Stand-ins for the phone's SMS and contacts providers, which Robolectric does not have: small
// SQLite-backed content providers answering the queries that the app makes of them.
package renmevio.flaremessaging.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

abstract class SqliteProvider(private val table: String, private val columns: String) : ContentProvider() {
    protected lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, $columns)")
        return true
    }

    // As on a phone, the selection is put in parentheses within the provider's own query.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        SQLiteQueryBuilder().apply { tables = table }.query(database, projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, database.insert(table, null, values))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

/** Telephony.Sms: one row per text, with its thread, address, date (ms), body, type and read flag. */
class SmsProviderStandIn : SqliteProvider("sms", "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 1")

/**
 * ContactsContract: CommonDataKinds.Phone rows (display_name, data1 the number, photo_uri), and
 * PhoneLookup, which matches the number in the URI as the phone compares numbers.
 */
class ContactsProviderStandIn : SqliteProvider("phones", "display_name TEXT, data1 TEXT, photo_uri TEXT") {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments.first() != "phone_lookup") return super.query(uri, projection, selection, selectionArgs, sortOrder)
        val number = uri.lastPathSegment
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI)
        val found = MatrixCursor(columns)
        database.query("phones", null, null, null, null, null, null).use { row ->
            while (row.moveToNext()) {
                if (PhoneNumberUtils.compare(row.getString(row.getColumnIndexOrThrow("data1")), number)) {
                    found.addRow(columns.map { row.getString(row.getColumnIndexOrThrow(it)) })
                }
            }
        }
        return found
    }
}
