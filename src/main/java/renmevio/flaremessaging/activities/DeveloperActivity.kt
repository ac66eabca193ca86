/*
 * Binds a switch to the developer_mode_enabled preference and lists the snippets of all type 10
 * Message rows, newest first. The list is rebuilt in onCreate and on each local
 * "renmevio.refresh_messages" broadcast. The receiver lives from onCreate to onDestroy, so new log
 * lines appear while the screen is open.
 */
package renmevio.flaremessaging.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.orm.SugarRecord

import renmevio.flaremessaging.R
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.utils.PreferenceHelper

/**
 * Turns developer mode on and off, and shows the debug log that DebugHelper stores, newest first.
 */
class DeveloperActivity : AppCompatActivity() {

    private lateinit var logAdapter: ArrayAdapter<String>

    private val refreshMessages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadLog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val developerMode = findViewById<SwitchCompat>(R.id.developerModeSwitch)
        // The stored state is applied before the listener is attached, so showing the screen
        // writes nothing back. Each toggle after that is saved immediately.
        developerMode.isChecked = PreferenceHelper.getBoolean("developer_mode_enabled", false)
        developerMode.setOnCheckedChangeListener { _, isChecked ->
            PreferenceHelper.setBoolean("developer_mode_enabled", isChecked)
        }

        logAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.debugLog).adapter = logAdapter
        ContextCompat.registerReceiver(this, refreshMessages, IntentFilter("renmevio.refresh_messages"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        loadLog()
    }

    private fun loadLog() {
        // Cleared before the reload so each broadcast replaces the list instead of appending to
        // it.
        logAdapter.clear()
        // DebugHelper stores each line as a type 10 message.
        for (entry in SugarRecord.find(Message::class.java, "type = ?", arrayOf("10"), null, "date desc", null)) {
            logAdapter.add(entry.snippet)
        }
    }

    /**
     * The up arrow simply closes the screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(refreshMessages)
    }
}
