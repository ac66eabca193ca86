/*
 * Base activity that adds an SOS-mode switch to the action bar and keeps it in step with
 * registration status, Bluetooth state and the stored "sos_mode_on" preference. Broadcast
 * receivers, registered on the first resume and removed in onDestroy, react to a device id
 * arriving, the device connecting or disconnecting, and SOS mode changes. A new device id is
 * checked on the server unless it matches the last id that passed; a pass reveals the switch and a
 * failure opens registration. The switch listener turns user toggles into SOSHelper requests, and
 * ignoreCheckChangeListener suppresses it when the code moves the switch itself.
 */
package renmevio.flaremessaging.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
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

@SuppressLint("Registered")
open class SOSEnabledActivity : AppCompatActivity() {

    /**
     * Both views are assigned only in onCreateOptionsMenu, and the receivers and the server
     * callback use toggleSOS after that.
     */
    protected lateinit var toggleItem: MenuItem
    protected lateinit var toggleSOS: SwitchCompat
    /**
     * Device id from the deviceId broadcast; it is null until then, and onResume treats a non-null
     * value as "id known".
     */
    protected var imeiDevice: String? = null
    /**
     * Subclasses may replace this before the menu is inflated; the menu must contain
     * R.id.action_sos.
     */
    protected var menuId = R.menu.menu_main
    /**
     * One-shot flag: the next switch change is swallowed and resets it to false.
     */
    var ignoreCheckChangeListener = false
    /**
     * Set once the registration outcome has been handled (check passed, form opened, or status
     * already known), so onResume neither re-requests the id nor opens the form twice.
     */
    private var registrationShown = false
    /**
     * Stops the asynchronous server callback from opening the form while the activity is in the
     * background.
     */
    private var activityPaused = false
    private var receiversRegistered = false
    /**
     * Subclasses set this to opt in to the registration steps in onResume.
     */
    protected var showRegistration = false
    /**
     * Example: if the last id that passed is "A", an arriving "A" skips the server and shows the
     * switch, while "B" triggers checkUserRegistered.
     */
    protected val imeiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            imeiDevice = intent.getStringExtra("deviceId")
            // The placeholder "NOT INITIALIZED" and an empty id mean no device id is available
            // yet, so both are ignored.
            if (imeiDevice != "NOT INITIALIZED" && imeiDevice != "") {
                val lastImeiChecked = PreferenceHelper.getString("last_imei_checked", "")
                if (!imeiDevice.equals(lastImeiChecked)) {
                    checkUserRegistered()
                } else {
                    registrationShown = true
                    toggleSOS.visibility = View.VISIBLE
                    App.registrationCheckedOnServer = true
                }
            }
        }
    }
    /**
     * Issues the same "20" device write that onResume sends while registration status is still
     * unsettled.
     */
    private val bluetoothConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            FlareDevice.writeCharacteristic(applicationContext, "20")
        }
    }
    private val bluetoothDisconnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Hidden on disconnect; a later passed check or menu rebuild shows it again.
            toggleSOS.visibility = View.GONE
        }
    }
    private val sosModeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ignoreCheckChangeListener = toggleSOS.isChecked != PreferenceHelper.getBoolean("sos_mode_on", false)
            // The flag comes first so this sync from preferences is not treated as a user toggle.
            // It is set only when the sync changes the switch, as only a change fires the listener.
            toggleSOS.isChecked = PreferenceHelper.getBoolean("sos_mode_on", false)
            // Runs after the sync, so the "ended" dialog appears on every mode-change broadcast
            // that leaves the stored mode off.
            if (!PreferenceHelper.getBoolean("sos_mode_on", false)) {
                showSOSModeIsOffDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activityPaused = false
        // Registered on the first resume only, as each registration adds one more delivery.
        if (!receiversRegistered) {
            receiversRegistered = true
            ContextCompat.registerReceiver(
                this,
                imeiReceiver,
                IntentFilter(AboutActivity.deviceIdIntent),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                bluetoothConnectedReceiver,
                IntentFilter("renmevio_device.connected"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                bluetoothDisconnectedReceiver,
                IntentFilter("renmevio_device.disconnected"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                sosModeReceiver,
                IntentFilter(SOSHelper.SOS_MODE_CHANGE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // Example: with Bluetooth available and registrationShown false, the "20" write is sent.
        // With Bluetooth unavailable, imeiDevice "X" and registrationShown false, the form opens
        // once, and the flag prevents a repeat on later resumes.
        if (showRegistration) {
            if (FlareDevice.bluetoothAvailable()
                && (!registrationShown || PreferenceHelper.getBoolean("check_registration_result", false))
            ) {
                // Cleared before the write so a set "check_registration_result" triggers only one
                // extra write.
                PreferenceHelper.setBoolean("check_registration_result", false)
                FlareDevice.writeCharacteristic(applicationContext, "20")
            } else if (imeiDevice != null) {
                if (!registrationShown) {
                    registrationShown = true
                    RegistrationHelper.showRegistration(this@SOSEnabledActivity, imeiDevice!!)
                }
            }
        }

        if (PreferenceHelper.getBoolean("sos_mode_on", false)) {
            // Restarts location tracking whenever SOS mode is stored as on; any exception from
            // startService is swallowed so the resume continues.
            try {
                startService(Intent(this@SOSEnabledActivity, SOSLocationService::class.java))
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activityPaused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister has its own try, because unregisterReceiver throws for a receiver that
        // is not registered and one failure must not skip the rest.
        try {
            unregisterReceiver(imeiReceiver)
        } catch (e: Exception) {
        }
        try {
            unregisterReceiver(sosModeReceiver)
        } catch (e: Exception) {
        }
        try {
            unregisterReceiver(bluetoothConnectedReceiver)
        } catch (e: Exception) {
        }
        try {
            unregisterReceiver(bluetoothDisconnectedReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(menuId, menu)

        toggleItem = menu.findItem(R.id.action_sos).setActionView(R.layout.switch_sos_mode)
        // The action layout must contain switch_show_protected, otherwise the lookup fails.
        toggleSOS = toggleItem.actionView!!.findViewById(R.id.switch_show_protected)
        //REGISTRATION CHECKED AND BLUETOOTH AVAILABLE
        if (App.registrationCheckedOnServer
            && FlareDevice.bluetoothAvailable()
        ) {
            registrationShown = true
            toggleSOS.isChecked = PreferenceHelper.getBoolean("sos_mode_on", false)
            toggleItem.isVisible = true
            toggleSOS.visibility = View.VISIBLE
        } else {

            //REGISTRATION NOT CHECKED OR BLUETOOTH NOT AVAILABLE
            toggleSOS.visibility =
                if (PreferenceHelper.getBoolean("sos_mode_on", false)) View.VISIBLE else View.GONE
            toggleSOS.isChecked = PreferenceHelper.getBoolean("sos_mode_on", false)
        }


        toggleSOS.setOnCheckedChangeListener { buttonView, isChecked ->
            if (ignoreCheckChangeListener) {
                ignoreCheckChangeListener = false
                return@setOnCheckedChangeListener
            }
            // While the stored mode is on, the switch is held checked and any toggle becomes a
            // turn-off request; the stored value changes only through SOSHelper.
            if (PreferenceHelper.getBoolean("sos_mode_on", false)) {
                toggleSOS.isChecked = true
                SOSHelper.requestToTurnOffSos(this)
            } else {
                if (isChecked) {
                    showSOSModeDialog()
                } else {
                    SOSHelper.requestToTurnOffSos(this)
                }
            }
        }

        return true
    }


    /**
     * Asks for confirmation before turning SOS mode on, and refuses without a Bluetooth
     * connection.
     */
    private fun showSOSModeDialog() {

        if (!FlareDevice.bluetoothAvailable()) {
            toggleSOS.isChecked = false
            Toast.makeText(applicationContext, "Bluetooth not connected", Toast.LENGTH_SHORT).show()
            return
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(resources.getString(R.string.title_dialog_sos_mode))
        alertDialogBuilder
            .setMessage(resources.getString(R.string.msg_dialog_sos_mode))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.yes)
            ) { dialog, _id ->
                dialog.dismiss()
                // The switch stays checked; the stored mode is left to SOSHelper.
                SOSHelper.turnOnSOSMode(applicationContext)
            }.setNegativeButton(resources.getString(R.string.no)
            ) { dialog, _id ->
                dialog.dismiss()
                // The flag is set first so unchecking here is not read as a turn-off request.
                ignoreCheckChangeListener = true
                toggleSOS.isChecked = false
            }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    /**
     * Informs the user, from sosModeReceiver, that SOS mode is now off.
     */
    private fun showSOSModeIsOffDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(resources.getString(R.string.sos_mode_ended))
        alertDialogBuilder
            .setMessage(resources.getString(R.string.sos_mode_ended_message))
            .setPositiveButton(resources.getString(R.string.ok)
            ) { dialog, _id ->
                dialog.dismiss()
            }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    private fun showSOSCanOnlyBeTurnedOffByAuthorities() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.sos_mode))
        alertDialogBuilder
            .setMessage(getString(R.string.sos_off_by_authorities_message))
            .setPositiveButton(resources.getString(R.string.ok)
            ) { dialog, _id ->
                dialog.dismiss()
            }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    /**
     * Posts a UserRequest, built from the check-user action string and the device id and
     * serialised by Gson, as a text/plain body, and handles the reply asynchronously. imeiDevice
     * must be non-null when it is called.
     */
    private fun checkUserRegistered() {
        val actionRequestCheckUser = resources.getString(R.string.action_request_check_user)
        val userRequest = UserRequest(actionRequestCheckUser, imeiDevice!!)
        val gson = Gson()
        val jsonCurrentUser = gson.toJson(userRequest)
        val userService = NetworkService.APIInterface
        val body =
            jsonCurrentUser.toRequestBody("text/plain".toMediaTypeOrNull())
        userService.postRegisterSosService(body).enqueue(object : Callback<UserResponse?> {
            override fun onResponse(
                call: Call<UserResponse?>,
                response: Response<UserResponse?>
            ) {

                val userResponse: UserResponse? = response.body()
                // A null body or any actionResponse other than "OK" falls to the else branch. A
                // pass stores the id so the next broadcast with the same id skips the request.
                if (userResponse?.actionResponse.equals("OK")) {
                    registrationShown = true
                    toggleSOS.visibility = View.VISIBLE
                    App.registrationCheckedOnServer = true
                    PreferenceHelper.setString("last_imei_checked", imeiDevice)
                } else {
                    // If paused, registrationShown stays false, so a later onResume can still send
                    // the write or open the form.
                    toggleSOS.visibility =
                        if (PreferenceHelper.getBoolean("sos_mode_on", false)) View.VISIBLE else View.GONE
                    if (!activityPaused) {
                        registrationShown = true
                        RegistrationHelper.showRegistration(this@SOSEnabledActivity, imeiDevice!!)
                    }
                }

            }

            // Network failures are ignored: the switch and registrationShown stay as they are, and
            // the check runs again on the next id broadcast.
            override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
            }
        })
    }

}
