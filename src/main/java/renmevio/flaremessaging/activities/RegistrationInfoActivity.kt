/*
 * Shows an explanation screen with no title bar that stays open when the user taps outside it, and
 * whose button leads to the registration form. On click it records that the explanation was seen.
 * It then passes the GeosRegistrationInfo it was launched with, and that object's device IMEI, to
 * RegistrationActivity in register mode, and closes itself.
 */
package renmevio.flaremessaging.activities

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import renmevio.flaremessaging.R
import renmevio.flaremessaging.objects.GeosRegistrationInfo
import renmevio.flaremessaging.utils.PreferenceHelper

class RegistrationInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_registration_info)
        setFinishOnTouchOutside(false)

        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            // From now on RegistrationHelper opens the form directly.
            PreferenceHelper.setBoolean("user_reg_explaination_seen", true)

            // The unchecked cast throws if the launching intent lacks this extra, so every caller
            // must supply a GeosRegistrationInfo.
            val registrationInfo = intent.getSerializableExtra(SettingsActivity.REGISTRATION_INFO) as GeosRegistrationInfo
            val intent = Intent(applicationContext, RegistrationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(SettingsActivity.MODE_REGISTER, 0)
            intent.putExtra(SettingsActivity.REGISTRATION_INFO, registrationInfo)
            intent.putExtra(SettingsActivity.IMEI_BIVYSTICKSERIAL, registrationInfo.imeiDevice)
            startActivity(intent)

            // Removing this screen means Back from the form does not return to the explanation.
            finish()
        }
    }
}
