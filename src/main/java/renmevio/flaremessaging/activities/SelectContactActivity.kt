/*
 * Lets the user pick a phone contact, or type a number, to start a chat. On creation it reads
 * phone entries from the contacts provider into loadedContacts. On API 23 and up it may first ask
 * for READ_CONTACTS and load once that is granted. Each search-box event stores the query in
 * searchValue and rebuilds contactsToShow, which the adapter reads directly. Tapping a row, or the
 * send-SMS line shown when a numeric query matches nothing, opens ChatActivity with thread id 0,
 * the address and a display name, and closes this screen.
 */
package renmevio.flaremessaging.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import renmevio.flaremessaging.R
import renmevio.flaremessaging.objects.Contact
import renmevio.flaremessaging.utils.PhoneNumberFormatter
import renmevio.flaremessaging.utils.UserAvatarUtils

class SelectContactActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private var mSearchView: ContactsSearchView? = null
    /**
     * loadedContacts holds every deduplicated provider entry, and contactsToShow is the filtered
     * subset the adapter indexes, so any change to the subset must be followed by
     * notifyDataSetChanged.
     */
    private var loadedContacts = ArrayList<Contact>()
    private var contactsToShow = ArrayList<Contact>()
    private var contactsAdapter = ContactsAdapter()
    /**
     * The search listener may pass null, so this is nullable, and updateVisibleContacts turns null
     * back into an empty query.
     */
    private var searchValue: String? = ""

    /**
     * Request code that onRequestPermissionsResult compares against to recognise the contacts
     * permission reply.
     */
    var PERMISSIONS_REQUEST_READ_CONTACTS = 999
    /**
     * Keys are the display name joined with the formatted number. The same person and number seen
     * twice shows once, a person with two numbers shows twice, and reloading after a permission
     * grant adds nothing already loaded.
     */
    var alreadyAdded = HashMap<String, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_contact)

        findViewById<RecyclerView>(R.id.conversationList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.conversationList).adapter = contactsAdapter

        findViewById<TextView>(R.id.sendSMS).setOnClickListener {
            // The send-SMS line is only made visible for a numeric query, so the typed query, once
            // formatted, serves as both the address and the conversation name.
            val formattedPhoneNumber = PhoneNumberFormatter.getFormattedPhoneNumber(applicationContext, searchValue!!);
            val intent = Intent(applicationContext, ChatActivity::class.java)
            intent.putExtra("thread_id", 0)
            intent.putExtra("address", formattedPhoneNumber)
            intent.putExtra("conversationWith", formattedPhoneNumber)
            startActivity(intent)
            finish()
        }

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Without permission this only fires the request, and the list is filled later from
        // onRequestPermissionsResult.
        loadContacts()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt from scratch each time, so clearing keeps a single search item.
        menu.clear();

        val menuItemSearch = menu.add("")
        MenuItemCompat.setShowAsAction(menuItemSearch, MenuItem.SHOW_AS_ACTION_ALWAYS);

        val mSearchView = ContactsSearchView(this)
        this.mSearchView = mSearchView

        mSearchView.setOnQueryTextListener(this)
        mSearchView.setIconifiedByDefault(false)
        mSearchView.setOnCloseListener {
            false
        }
        mSearchView.setOnSearchClickListener {
        }
        MenuItemCompat.setActionView(menuItemSearch, mSearchView)
        mSearchView.setIconified(false)
        // Puts the stored query into the freshly created search field and submits it, so a rebuilt
        // menu keeps the current filter.
        mSearchView.setQuery(searchValue, true);

        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked because the request asks for just one permission.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
            // After a late grant nothing else would refresh the list, so the filter is applied
            // right away.
            updateVisibleContacts();
        }
    }

    private fun loadContacts() {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), PERMISSIONS_REQUEST_READ_CONTACTS);
            return;
        }
        //Run query
        val uri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        // A null projection asks the provider for all columns.
        val projection = null
        val selection: String? = null
        val selectionArgs: Array<String>? = null
        // Sorting by display name ascending gives an alphabetical list, which the filter keeps in
        // that order.
        val sortOrder: String = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"

        val cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)

        //Loop through the cursor
        while (cursor!!.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            var phoneNo: String = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            // The number is formatted before it enters the dedup key, so different spellings that
            // format the same way collapse into one entry.
            phoneNo = PhoneNumberFormatter.getFormattedPhoneNumber(applicationContext, phoneNo);
            val photo: String? = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI))
            if (!alreadyAdded.containsKey(name + phoneNo)) {
                alreadyAdded.put(name + phoneNo, true);

                val contact = Contact();
                contact.name = name
                contact.address = phoneNo
                contact.photo = photo

                loadedContacts.add(contact)
            }
        }
        cursor.close();
    }

    private fun updateVisibleContacts() {
        contactsToShow.clear();
        loadedContacts.forEach { entry ->
            if (searchValue == null) {
                searchValue = "";
            }
            // The match is a case-insensitive substring test on the name or the formatted address.
            // For example, "an" keeps "Daniel", and an empty query keeps every entry.
            if (searchValue!!.length == 0 || entry.name.lowercase().contains(searchValue!!.lowercase()) || entry.address.lowercase().contains(searchValue!!.lowercase()) ) {
                contactsToShow.add(entry);
            }
        }

        contactsAdapter.notifyDataSetChanged()

        // The SMS shortcut appears only when nothing matched and the query looks like a number.
        // For example, "555-12" with no matching contact shows it, while "bob" hides it.
        if (contactsToShow.size == 0 && isNumeric(searchValue!!)) {
            // The "%" in the resource text is swapped for the formatted number.
            findViewById<TextView>(R.id.sendSMS).setText(getString(R.string.send_sms_to).replace("%", PhoneNumberFormatter.getFormattedPhoneNumber(applicationContext, searchValue!!)));
            findViewById<TextView>(R.id.sendSMS).setVisibility(View.VISIBLE);
        } else {
            findViewById<TextView>(R.id.sendSMS).setVisibility(View.GONE);
        }
    }

    /**
     * Returning true tells the SearchView the submit was handled here.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        searchValue = query
        updateVisibleContacts()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        searchValue = newText
        updateVisibleContacts()
        return true
    }

    fun isNumeric(number: String): Boolean {
        // The pattern needs at least one character, so an empty query is no number.
        val numberRegex = "^[0-9\\-\\+]+$"
        // The whole string must be digits, hyphens or plus signs. For example, "+1-555" matches,
        // while "555 1234" (space) and "(555)" do not.
        return number.matches(numberRegex.toRegex())
    }

    inner class ContactsSearchView(ctx:Context): SearchView(ctx) {
        /**
         * The soft keyboard is hidden using the window token of the currently focused view before
         * the default collapse runs.
         */
        override fun onActionViewCollapsed() {
            //Get rid of the keyboard on closing the searchview
            val imm: InputMethodManager =
                    this@SelectContactActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this@SelectContactActivity.window.currentFocus!!.windowToken, 0)

            super.onActionViewCollapsed()
        }
    }

    /**
     * Reads the activity's contactsToShow directly rather than keeping its own copy of the data.
     */
    private inner class ContactsAdapter : RecyclerView.Adapter<ItemHolder>() {
        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bindContact(contactsToShow[position]);
        }

        override fun getItemCount(): Int {
            return contactsToShow.count();
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            // Reuses the conversation list row layout, and bindContact hides the parts that do not
            // apply.
            var view = LayoutInflater.from(applicationContext).inflate(
                    R.layout.conversation_list_row,
                    parent, false)
            return ItemHolder(view)
        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chatRow: RelativeLayout
        var contactName: TextView
        var contactPhone: TextView
        var avatar: ImageView
        private val conversationLastMessageDateTime: TextView

        init {
            chatRow = itemView.findViewById(R.id.chatRow)
            contactName = itemView.findViewById(R.id.contact)
            contactPhone = itemView.findViewById(R.id.contactPhone)
            conversationLastMessageDateTime = itemView.findViewById(R.id.conversationLastMessageDateTime)
            avatar = itemView.findViewById(R.id.avatar)
        }

        fun bindContact(contact: Contact) {
            contactName.text = contact.name
            contactPhone.text = contact.address
            // The row layout has a last-message time slot that a contact never has.
            conversationLastMessageDateTime.visibility = View.GONE

            if (contact.photo == null) {
                // Without a provider photo, an avatar is produced from the contact's name instead.
                avatar.setImageDrawable(UserAvatarUtils.fetchAvatarForUser(applicationContext, contact.name));
                // The tag carries the photo URI string, or null, for the click handler to pass on
                // as contactImageUri.
                avatar.tag = null;
            } else{
                avatar.setImageURI(Uri.parse(contact.photo));
                avatar.tag = contact.photo;
            }

            chatRow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Go to conversation detail
                    val intent = Intent(applicationContext, ChatActivity::class.java)
                    intent.putExtra("thread_id", 0.toLong())
                    // The values are read back from the views set in bindContact above.
                    intent.putExtra("address", contactPhone.text)
                    intent.putExtra("conversationWith", contactName.text)
                    intent.putExtra("contactImageUri", avatar.tag as String?)
                    startActivity(intent)
                    // Finishing removes the picker, so going back from the chat skips it.
                    finish()
                }

            })
        }
    }
}
