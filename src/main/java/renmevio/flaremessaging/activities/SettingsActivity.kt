/*
 * Shows the settings screen, loaded from XML into the "user_preferences" store, and wires each
 * entry to a device write or to another activity. onCreate registers a receiver for the device id
 * broadcast, then builds the screen with the registration entry removed. When an id arrives, the
 * receiver shows that entry and posts a check-user request. An "OK" reply renames the entry and
 * stores the returned data, and the entry's click handler uses that title to choose first-time or
 * update mode. A hidden menu button toggles a persisted flag that shows or hides the developer
 * options entry.
 */
package renmevio.flaremessaging.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.Preference
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import renmevio.flaremessaging.BuildConfig
import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.network.NetworkService
import renmevio.flaremessaging.objects.GeosRegistrationInfo
import renmevio.flaremessaging.objects.UserRequest
import renmevio.flaremessaging.objects.UserResponse
import renmevio.flaremessaging.utils.PreferenceHelper

class SettingsActivity : SOSEnabledSettingsActivity() {
    /**
     * Stays referenced after it is removed from the screen, so the receiver and the server
     * callback can add it back later; its title decides which registration mode a click opens.
     */
    var showFormRegister: Preference? = null

    /**
     * Kept so the hidden-button toggle can add or remove the same preference after it has been
     * taken off the screen.
     */
    var developerModePreference: Preference? = null

    //Register user information
    var registrationInfo: GeosRegistrationInfo? = null

    /* counts how many times the hidden menu button has been tapped */
    var hiddenButtonTapCount = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        menuId = R.menu.settings_menu

        // With RECEIVER_NOT_EXPORTED, only broadcasts from inside this app reach the receiver.
        // Because onReceive runs on the main thread, it cannot run before onCreate finishes
        // building the preferences it touches.
        ContextCompat.registerReceiver(
                this,
                imeiReceiverForReg,
                IntentFilter(AboutActivity.deviceIdIntent),
                ContextCompat.RECEIVER_NOT_EXPORTED
        )

        setupActionBar()
        hookupPreferenceClicks()

        // The value "20" is written to the device only when Bluetooth is available.
        if (FlareDevice.bluetoothAvailable())
            FlareDevice.writeCharacteristic(applicationContext, "20")
    }


    private fun setupActionBar() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    // as the method name implies, this is where we hook up the listeners
    // for each of the preferences
    @Suppress("DEPRECATION")
    private fun hookupPreferenceClicks() {
        // Must be set before addPreferencesFromResource so that the inflated preferences read and
        // write this named store.
        preferenceManager.sharedPreferencesName = "user_preferences"

        addPreferencesFromResource(R.xml.preferences)

        // Writes "15" and then "95" to the device, in that order.
        findPreference("reset_flare").setOnPreferenceClickListener {
            FlareDevice.writeCharacteristic(applicationContext, "15")
            FlareDevice.writeCharacteristic(applicationContext, "95")

            true
        }

        findPreference("about_renmevio").setOnPreferenceClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
            true
        }

        findPreference("developer_options").setOnPreferenceClickListener {
            startActivity(Intent(this, DeveloperActivity::class.java))
            true
        }

        findPreference("show_how_to").setOnPreferenceClickListener {
            startActivity(Intent(this, RenmevioWelcomeActivity::class.java))
            true
        }

        showFormRegister = findPreference("Registration")
        preferenceScreen.removePreference(showFormRegister)

        showFormRegister?.setOnPreferenceClickListener {

            val intentToRegister = Intent(this, RegistrationActivity::class.java)

            // The title is the register string until checkUserRegistered gets an "OK" reply and
            // renames it. Until then a click starts first-time registration with mode 0;
            // afterwards it starts an update with the stored info.
            if (showFormRegister?.title!! == resources.getString(R.string.title_setting_register)) {  //register user for first time

                // A fresh info object carries only the device id for a first-time registration.
                registrationInfo = GeosRegistrationInfo()
                registrationInfo!!.imeiDevice = imeiDevice

                intentToRegister.putExtra(MODE_REGISTER, 0)
                intentToRegister.putExtra(REGISTRATION_INFO, registrationInfo)
                intentToRegister.putExtra(IMEI_BIVYSTICKSERIAL, imeiDevice)
                startActivity(intentToRegister)

            } else { //update user info
                intentToRegister.putExtra(MODE_REGISTER, MODE_REGISTER_UPDATE)
                intentToRegister.putExtra(REGISTRATION_INFO, registrationInfo)
                intentToRegister.putExtra(IMEI_BIVYSTICKSERIAL, imeiDevice)
                startActivity(intentToRegister)

            }
            true
        }

        // NORMAL MODE PREFERENCES
        developerModePreference = findPreference("developer_options")
        // The entry is removed only when both flags are false. If either one is true, it stays on
        // the screen.
        if (!PreferenceHelper.getBoolean("developer_mode_enabled", false) && !PreferenceHelper.getBoolean("show_developer_mode_preference", false))
            preferenceScreen.removePreference(developerModePreference)

        // the message preference is only kept when the id contains "full"

        if (!BuildConfig.APPLICATION_ID.contains("full")) {
            // Kept only when the application id contains "full".
            val messagePreference =
                findPreference("send_message_preference")
            preferenceScreen.removePreference(messagePreference)
        }

    }


    // this BroadcastReceiver receives the device id broadcast
    private val imeiReceiverForReg: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            imeiDevice = intent.getStringExtra("deviceId")

            // Only an id other than "NOT INITIALIZED" shows the registration entry and starts the
            // server check.
            if (imeiDevice != "NOT INITIALIZED") {
                preferenceScreen.addPreference(showFormRegister)
                checkUserRegistered()
            }
        }
    }
    /**
     * Serializes a UserRequest (an action string plus the device id) to JSON with Gson, then posts
     * it as a text/plain body. Retrofit's enqueue runs the call in the background and delivers the
     * result to the callbacks below.
     */
    private fun checkUserRegistered() {
        val action =
                UserRequest(resources.getString(R.string.action_request_check_user), imeiDevice!!)

        val gson = Gson()

        val myJSON = gson.toJson(action)

        val myAPIInterface = NetworkService.APIInterface
        val mCall =
                myAPIInterface.postRegisterSosService(myJSON.toRequestBody("text/plain".toMediaTypeOrNull()))
        mCall.enqueue(object : Callback<UserResponse> {
            override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
            ) {

                // A missing body gives a null here, which does not equal "OK", so the entry keeps
                // its register title.
                if (response.body()?.actionResponse.equals("OK")) {
                    showFormRegister!!.title =
                            resources.getString(R.string.title_setting_user_information)
                    // Built from the server reply, so update mode opens the registration form with
                    // the data already stored for this device.
                    registrationInfo = GeosRegistrationInfo(response, imeiDevice!!)

                }
                preferenceScreen.addPreference(showFormRegister)

            }

            // A failed call only shows a toast, and the registration entry keeps whatever title it
            // had.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                Toast.makeText(
                        this@SettingsActivity,
                        resources.getString(R.string.error_messaging_api), Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }

            // Each tap adds one. On the fifth tap the count resets to 0 and the persisted flag
            // flips, so five taps show the developer entry and the next five hide it.
            R.id.hidden_button -> {
                hiddenButtonTapCount++
                if (hiddenButtonTapCount == 5) {
                    hiddenButtonTapCount = 0
                    if (!PreferenceHelper.getBoolean("show_developer_mode_preference", false)) {
                        PreferenceHelper.setBoolean("show_developer_mode_preference", true)
                        preferenceScreen.addPreference(developerModePreference)
                    } else {
                        PreferenceHelper.setBoolean("show_developer_mode_preference", false)
                        preferenceScreen.removePreference(developerModePreference)
                    }
                }
            }
        }
        // Both handled and unhandled items fall through to the base class after the cases above.
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate.
        unregisterReceiver(imeiReceiverForReg)
    }

    /**
     * Intent extra keys and the mode value passed to RegistrationActivity; mode 0 means first-time
     * registration, and MODE_REGISTER_UPDATE means an update.
     */
    companion object {
        /* KEY VALUES AND PLACEHOLDERS */
        const val MODE_REGISTER = "SOS Service Register"  // extra key for the registration mode
        const val REGISTRATION_INFO = "RegistrationInfo"  // extra key for the registration info

        const val MODE_REGISTER_UPDATE=1  // mode value for updating an existing registration
        const val IMEI_BIVYSTICKSERIAL = "imei"  // Imei to be registered

    }
}
