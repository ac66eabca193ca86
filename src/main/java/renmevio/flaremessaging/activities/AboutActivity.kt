/*
 * Shows an about screen with the paired device's IMEI, the app version, the device region and two
 * buttons that open web pages in a browser. When Bluetooth is available, onCreate sends a request
 * to the device, and the IMEI comes back later as a broadcast that imeiReceiver writes into the
 * IMEI text view. The receiver is registered in onCreate and unregistered in onDestroy, so it only
 * updates the screen while the activity exists.
 */
package renmevio.flaremessaging.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import renmevio.flaremessaging.BuildConfig
import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.utils.PhoneNumberFormatter
import renmevio.flaremessaging.utils.PreferenceHelper

class AboutActivity : AppCompatActivity() {
    companion object {
        /**
         * Only broadcasts whose action equals this string reach imeiReceiver; the filter copies
         * the value at registration, so changing it later does not affect an open screen.
         */
        var deviceIdIntent = "device_id"
    }

    private val imeiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val deviceId = intent.getStringExtra("deviceId")
            // The broadcast must carry a "deviceId" string extra or the !! throws; every "%" in
            // the template is replaced, so "Connected to %" with "ABC" becomes "Connected to ABC".
            findViewById<TextView>(R.id.deviceIMEI).text = getString(R.string.imei_connected).replace("%", deviceId!!, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.about_renmevio))

        // Registered before the request at the write below, so a quick reply is not missed;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, imeiReceiver, IntentFilter(deviceIdIntent), ContextCompat.RECEIVER_NOT_EXPORTED)

        findViewById<Button>(R.id.registerForSOS).setOnClickListener {
            val url = getString(R.string.sos_website)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        findViewById<Button>(R.id.manageSubscription).setOnClickListener {
            val url = getString(R.string.manage_subscription_website)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        if (FlareDevice.bluetoothAvailable()) {
            findViewById<TextView>(R.id.deviceIMEI).text = getString(R.string.imei_fetching)
            // Ask the connected device for its IMEI; the answer arrives through imeiReceiver
            FlareDevice.writeCharacteristic(applicationContext, "20")
        }
        else {
            findViewById<TextView>(R.id.deviceIMEI).text = getString(R.string.imei_no_device)

            // An empty default means no device was ever saved, so the extra line is skipped.
            val savedDeviceId = PreferenceHelper.getString("savedDeviceIEME", "")
            if (savedDeviceId.isNotEmpty()) {
                // Appends a second line to the "no device" text rather than replacing it.
                findViewById<TextView>(R.id.deviceIMEI).text = "${findViewById<TextView>(R.id.deviceIMEI).text}\n${getString(R.string.last_connected_to).replace("%", savedDeviceId)}"
            }
        }

        // A version name of 1.2 and code 12 fill the placeholder as "1.2 (12)".
        findViewById<TextView>(R.id.version).text = getString(R.string.app_version_label).replace("%", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        findViewById<TextView>(R.id.deviceRegion).text = getString(R.string.device_region_label).replace("%", PhoneNumberFormatter.getDeviceRegion(applicationContext))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(imeiReceiver)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The action bar's up arrow simply closes this screen.
        return if (menuItem.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
    }
}
