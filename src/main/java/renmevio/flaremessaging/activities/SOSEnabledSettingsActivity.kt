/*
 * An open settings activity that puts an SOS-mode switch in the options menu and keeps it in step
 * with broadcasts, the "sos_mode_on" preference and a server registration check. onResume
 * registers four receivers once, then either writes "20" to the device or opens registration. A
 * device-id broadcast starts checkUserRegistered, and its Retrofit callback either reveals the
 * switch or opens registration. The switch listener and sosModeReceiver share
 * ignoreCheckChangeListener so that switch changes made in code skip the listener. toggleSOS
 * exists only after onCreateOptionsMenu, and subclasses choose showRegistration and menuId.
 */
package renmevio.flaremessaging.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import renmevio.flaremessaging.App
import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.network.NetworkService
import renmevio.flaremessaging.objects.UserRequest
import renmevio.flaremessaging.objects.UserResponse
import renmevio.flaremessaging.sos.SOSHelper
import renmevio.flaremessaging.sos.SOSLocationService
import renmevio.flaremessaging.utils.PreferenceHelper
import renmevio.flaremessaging.utils.RegistrationHelper

open class SOSEnabledSettingsActivity : AppCompatPreferenceActivity() {

    /**
     * Set by subclasses. When false, onResume neither writes "20" nor shows the registration
     * screen.
     */
    protected var showRegistration = false
    /**
     * Set in onPause and cleared in onResume. The server callback reads it so the registration
     * screen is not opened while the activity is paused.
     */
    private var activityPaused = false
    protected var imeiDevice: String?=null
    /**
     * Once true, onResume stops opening registration again. It can still write "20" again if the
     * "check_registration_result" preference was set.
     */
    private var registrationShown = false
    private var receiversRegistered = false
    /**
     * The inflated menu must contain R.id.action_sos, or onCreateOptionsMenu fails on its findItem
     * result.
     */
    protected var menuId=R.menu.menu_main
    protected lateinit var toggleSOS: SwitchCompat
    protected lateinit var toggleItem: MenuItem

    /**
     * imeiDevice is overwritten even when the value is rejected below, so a later onResume sees it
     * as non-null.
     */
    protected val imeiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Extract our message from intent
            imeiDevice = intent.getStringExtra("deviceId")
            // The "NOT INITIALIZED" placeholder and the empty string skip the server check. Any
            // other value goes on to it.
            if(imeiDevice=="NOT INITIALIZED" || imeiDevice=="") {
                return
            }
            this@SOSEnabledSettingsActivity.checkUserRegistered()
        }
    }

    private val bluetoothConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each connect broadcast writes "20" again, whatever the registration state.
            FlareDevice.writeCharacteristic(applicationContext, "20")
        }
    }

    private val bluetoothDisconnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
           // Relies on toggleSOS, so this needs the menu to have been created first.
           toggleSOS.setVisibility(View.GONE)
        }
    }

    private val sosModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Set before syncing the switch so the change listener skips this programmatic update.
            // Only a change fires the listener, which clears the flag, so it is set only then.
            ignoreCheckChangeListener=toggleSOS.isChecked!=PreferenceHelper.getBoolean("sos_mode_on", false)
            this@SOSEnabledSettingsActivity.toggleSOS.isChecked=PreferenceHelper.getBoolean("sos_mode_on", false)
            // The dialog shows on every mode broadcast that finds the preference off, even if the
            // switch was already unchecked.
            if(!PreferenceHelper.getBoolean("sos_mode_on", false)) {
                showSOSModeIsOffDialog()
            }
        }
    }

    /**
     * A one-shot flag: the next listener call clears it and does nothing else.
     */
    var ignoreCheckChangeListener:Boolean = false

    override fun onResume() {
        super.onResume()

        activityPaused = false
        // Registered on the first resume only, as each registration adds one more delivery.
        if (!receiversRegistered) {
            receiversRegistered = true
            ContextCompat.registerReceiver(this, imeiReceiver, IntentFilter(AboutActivity.deviceIdIntent),
                ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, bluetoothConnectedReceiver, IntentFilter("renmevio_device.connected"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, bluetoothDisconnectedReceiver, IntentFilter("renmevio_device.disconnected"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, sosModeReceiver, IntentFilter(SOSHelper.SOS_MODE_CHANGE),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        if(showRegistration) {
            // Example: with Bluetooth up and registration not yet shown, the pending-check flag is
            // cleared and "20" is written. With Bluetooth down and an id known, the registration
            // form opens, only once.
            if(FlareDevice.bluetoothAvailable()&& (!registrationShown || PreferenceHelper.getBoolean(
                    "check_registration_result", false))) {
                PreferenceHelper.setBoolean("check_registration_result", false)
                FlareDevice.writeCharacteristic(applicationContext, "20")
            } else if (imeiDevice!=null && !registrationShown) {
                registrationShown = true
                RegistrationHelper.showRegistration(this, imeiDevice!!)
            }
        }
        // The location service is started again on each resume while SOS is on. Any exception from
        // startService is swallowed.
        if (PreferenceHelper.getBoolean("sos_mode_on",false)) {
            try {
                startService(Intent(this, SOSLocationService::class.java))
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activityPaused = true
    }

    /**
     * Each receiver is unregistered in its own try, so a receiver that was never registered
     * (onResume never ran) cannot stop the others from being removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            this.unregisterReceiver(imeiReceiver)
        } catch (e: Exception) {
        }
        try {
            this.unregisterReceiver(bluetoothConnectedReceiver)
        } catch (e: Exception) {
        }
        try {
            this.unregisterReceiver(bluetoothDisconnectedReceiver)
        } catch (e: Exception) {
        }
        try {
            this.unregisterReceiver(sosModeReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(menuId, menu)
        // toggleSOS and toggleItem are initialized only here. The receivers and the server
        // callback that touch toggleSOS assume the menu already exists.
        toggleItem = menu.findItem(R.id.action_sos).setActionView(R.layout.switch_sos_mode)
        toggleSOS = toggleItem.actionView!!.findViewById<SwitchCompat>(R.id.switch_show_protected)
        System.out.println("# HERE "+App.registrationCheckedOnServer+" "+ FlareDevice.bluetoothAvailable())
        // Registration confirmed on the server plus a connected device makes the switch visible
        // and mirror the preference.
        if (App.registrationCheckedOnServer && FlareDevice.bluetoothAvailable()) {
            registrationShown = true
            toggleSOS.isChecked = PreferenceHelper.getBoolean("sos_mode_on", false)
            toggleItem.setVisible(true)
            toggleSOS.setVisibility(View.VISIBLE)
        } else {
            // Otherwise the switch is shown only while SOS is on, and it is always checked, so a
            // visible switch here always reads on.
            toggleSOS.setVisibility(if(!PreferenceHelper.getBoolean("sos_mode_on", false))
                View.GONE else View.VISIBLE)
            toggleSOS.isChecked = true
        }
        // While SOS is on, any user change snaps the switch back to checked and asks to turn SOS
        // off instead. With SOS off, checking opens the confirm dialog.
        toggleSOS.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            if(ignoreCheckChangeListener) {
                ignoreCheckChangeListener = false
            } else if (PreferenceHelper.getBoolean("sos_mode_on", false)) {
                toggleSOS.isChecked = true
                SOSHelper.requestToTurnOffSos(this)
            } else if (isChecked) {
                showSOSModeDialog()
            } else {
                SOSHelper.requestToTurnOffSos(this)
            }
        }
        return true
    }

    private fun showSOSModeDialog() {
        // With no Bluetooth the switch is reverted and SOS is not turned on.
        if(! FlareDevice.bluetoothAvailable()) {
            //show error toast
            toggleSOS.isChecked=false
            Toast.makeText(applicationContext, "Bluetooth not connected", Toast.LENGTH_SHORT).show()
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.title_dialog_sos_mode))
        builder.setMessage(resources.getString(R.string.msg_dialog_sos_mode))
        builder.setCancelable(false)

        builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            // Only the preference changes here; the switch stays checked as the user left it.
            SOSHelper.turnOnSOSMode(applicationContext)
        }

        builder.setNegativeButton(resources.getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
            // The flag is set first so that unchecking the switch in code is ignored by the
            // listener rather than treated as a turn-off request.
            ignoreCheckChangeListener=true
            toggleSOS.isChecked=false
        }

        val dialog = builder.create()
        dialog.show()
    }


    private fun showSOSModeIsOffDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.sos_mode_ended))
        builder.setMessage(resources.getString(R.string.sos_mode_ended_message))

        builder.setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun showSOSCanOnlyBeTurnedOffByAuthorities() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.sos_mode))
        builder.setMessage(getString(R.string.sos_off_by_authorities_message))
        builder.setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * The device id must be non-null here. It is sent with the action string as JSON in a
     * text/plain body. The call is asynchronous, and Retrofit delivers its callback on Android's
     * main thread, which is where the view updates below run.
     */
    private fun checkUserRegistered() {
        val action=resources.getString(R.string.action_request_check_user)
        val request = UserRequest(action,this.imeiDevice!!)
        val json = Gson().toJson(request)

        val call = NetworkService.APIInterface.postRegisterSosService(json.toRequestBody("text/plain".toMediaTypeOrNull()))

        call.enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                val userResponse = response.body()
                val status = userResponse?.actionResponse
                // Only the exact "OK" status counts as registered. A null body or any other value
                // takes the else branch.
                if (status == "OK") {
                    //registered
                    registrationShown = true
                    toggleSOS.visibility=View.VISIBLE
                    // Stored on App so that later menus created in onCreateOptionsMenu show the
                    // switch without asking the server again.
                    App.registrationCheckedOnServer=true
                } else {
                    toggleSOS.setVisibility(if(!PreferenceHelper.getBoolean("sos_mode_on", false))
                        View.GONE else View.VISIBLE)
                    // While paused the registration screen is skipped, and registrationShown stays
                    // false, so onResume may still open it.
                    if(!activityPaused) {
                        registrationShown = true
                        RegistrationHelper.showRegistration(
                            this@SOSEnabledSettingsActivity,
                            imeiDevice!!
                        )
                    }
                }
            }
            // A failed request is ignored. The switch keeps the state onCreateOptionsMenu gave it,
            // and nothing here retries until another id broadcast arrives.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
            }
        })
    }
}
