/*
 * Shows the SOS registration form and posts it as JSON to the SOS registration endpoint. When a
 * GeosRegistrationInfo comes in the intent, it pre-fills the form. The fields table pairs each
 * EditText id with a GeosRegistrationInfo property, so the same list fills the form and reads it
 * back. The mode extra picks the update or register action string. The serial comes from the IMEI
 * extra, or else from the passed info's imeiDevice. An "OK" actionResponse sets
 * check_registration_result and closes the screen; anything else, or a failed call, shows a toast
 * and keeps the form filled.
 */
package renmevio.flaremessaging.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import renmevio.flaremessaging.R
import renmevio.flaremessaging.network.NetworkService
import renmevio.flaremessaging.objects.GeosRegistrationInfo
import renmevio.flaremessaging.objects.UserRequest
import renmevio.flaremessaging.objects.UserResponse
import renmevio.flaremessaging.utils.PreferenceHelper
import renmevio.flaremessaging.utils.ValidationHelper

/**
 * The SOS registration form: registers the device's user, or updates the stored information.
 */
class RegistrationActivity : AppCompatActivity() {

    /**
     * Adding a form field means an entry here and a matching assignment in the UserRequest built
     * by submit.
     */
    private val fields = listOf(
        R.id.emailAddress to GeosRegistrationInfo::emailAddress,
        R.id.firstName to GeosRegistrationInfo::firstName,
        R.id.lastName to GeosRegistrationInfo::lastName,
        R.id.citizenship to GeosRegistrationInfo::citizenship,
        R.id.address to GeosRegistrationInfo::address,
        R.id.zipCode to GeosRegistrationInfo::zipCode,
        R.id.city to GeosRegistrationInfo::city,
        R.id.state to GeosRegistrationInfo::state,
        R.id.country to GeosRegistrationInfo::country,
        R.id.mainPhoneNumber to GeosRegistrationInfo::mainPhoneNumber,
        R.id.mainPhoneNumber2 to GeosRegistrationInfo::mainPhoneNumber2,
        R.id.emergencyContactName1 to GeosRegistrationInfo::emergencyContactName1,
        R.id.emergencyContactPhone1 to GeosRegistrationInfo::emergencyContactPhone1,
        R.id.emergencyContactCountry1 to GeosRegistrationInfo::emergencyContactCountry1,
        R.id.emergencyContactName2 to GeosRegistrationInfo::emergencyContactName2,
        R.id.emergencyContactPhone2 to GeosRegistrationInfo::emergencyContactPhone2,
        R.id.emergencyContactCountry2 to GeosRegistrationInfo::emergencyContactCountry2
    )
    /**
     * Only these must be non-empty; the rest may be sent blank.
     */
    private val requiredFields = listOf(R.id.emailAddress, R.id.firstName, R.id.lastName, R.id.country,
        R.id.mainPhoneNumber, R.id.emergencyContactName1, R.id.emergencyContactPhone1)

    /**
     * Stays 0, meaning register, when the intent carries no mode extra.
     */
    private var mode = 0
    private lateinit var imei: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        mode = intent.getIntExtra(SettingsActivity.MODE_REGISTER, 0)
        val registrationInfo = intent.getSerializableExtra(SettingsActivity.REGISTRATION_INFO) as GeosRegistrationInfo?
        imei = intent.getStringExtra(SettingsActivity.IMEI_BIVYSTICKSERIAL) ?: registrationInfo?.imeiDevice!!
        if (mode == SettingsActivity.MODE_REGISTER_UPDATE) {
            supportActionBar?.setTitle(R.string.title_setting_user_information)
        }
        if (registrationInfo != null) {
            for ((id, field) in fields) findViewById<EditText>(id).setText(field.get(registrationInfo))
        }
        findViewById<Button>(R.id.buttonSubmit).setOnClickListener { submit() }
    }

    /** Checks the form; an empty required field or a bad email is marked and nothing is sent. */
    private fun isFormValid(): Boolean {
        // Every required field is checked rather than stopping at the first, so all empty ones are
        // marked at once.
        var valid = true
        for (id in requiredFields) {
            val field = findViewById<EditText>(id)
            if (ValidationHelper.isEmpty(field)) {
                field.error = getString(R.string.error_required_field)
                valid = false
            }
        }
        val email = findViewById<EditText>(R.id.emailAddress)
        // Email format is checked only once all required fields are filled, so an empty email
        // shows just the required-field error.
        if (valid && !ValidationHelper.isValidEmail(email)) {
            email.error = getString(R.string.error_invalid_email)
            valid = false
        }
        return valid
    }

    private fun submit() {
        if (!isFormValid()) return
        val info = GeosRegistrationInfo()
        // Values are trimmed before sending, so "  Ana " goes out as "Ana".
        for ((id, field) in fields) field.set(info, findViewById<EditText>(id).text.toString().trim())

        val action = getString(if (mode == SettingsActivity.MODE_REGISTER_UPDATE) R.string.action_request_update_user
                               else R.string.action_request_register_user)
        val request = UserRequest(action, imei).apply {
            email = info.emailAddress
            firstName = info.firstName
            lastName = info.lastName
            citizenship = info.citizenship
            address = info.address
            zipCode = info.zipCode
            city = info.city
            state = info.state
            country = info.country
            phone1 = info.mainPhoneNumber
            phone2 = info.mainPhoneNumber2
            contactName1 = info.emergencyContactName1
            contactNumber1 = info.emergencyContactPhone1
            contactNumber1Country = info.emergencyContactCountry1
            contactName2 = info.emergencyContactName2
            contactNumber2 = info.emergencyContactPhone2
            contactNumber2Country = info.emergencyContactCountry2
        }
        // The JSON is sent with a text/plain media type. Gson omits the properties left null.
        val body = Gson().toJson(request).toRequestBody("text/plain".toMediaTypeOrNull())
        NetworkService.APIInterface.postRegisterSosService(body).enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                // Retrofit gives a null body for a non-success HTTP status, so that case also
                // lands in showError.
                if (response.body()?.actionResponse == "OK") {
                    // SOSEnabledActivity asks the server again on its next resume.
                    PreferenceHelper.setBoolean("check_registration_result", true)
                    finish()
                } else {
                    showError()
                }
            }

            // Network or parsing failures show the same toast as a rejected request.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) = showError()
        })
    }

    private fun showError() {
        Toast.makeText(this, R.string.error_messaging_api, Toast.LENGTH_SHORT).show()
    }
}
