/*
 * Starts the registration flow for a device. The helper builds a GeosRegistrationInfo that holds
 * the IMEI and opens one of two screens. RegistrationActivity opens directly once the
 * "user_reg_explaination_seen" preference is true. Otherwise RegistrationInfoActivity opens first.
 * Both intents carry the same three extras under the SettingsActivity keys, so either screen reads
 * them the same way.
 */
package renmevio.flaremessaging.utils

import android.app.Activity
import android.content.Intent
import renmevio.flaremessaging.activities.RegistrationActivity
import renmevio.flaremessaging.activities.RegistrationInfoActivity
import renmevio.flaremessaging.activities.SettingsActivity
import renmevio.flaremessaging.objects.GeosRegistrationInfo

class RegistrationHelper {
    companion object {
        fun showRegistration(activity: Activity, deviceIMEI: String) {
            val registrationInfo = GeosRegistrationInfo()
            registrationInfo.imeiDevice = deviceIMEI

            // When the preference is missing, the default of false sends the user to the
            // explanation screen.
            if(PreferenceHelper.getBoolean("user_reg_explaination_seen", false)) {
                val intent = Intent(activity, RegistrationActivity::class.java)
                // If the target activity is already in the back stack, CLEAR_TOP finishes the
                // activities above it instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(SettingsActivity.MODE_REGISTER, 0)
                // This putExtra call compiles only if GeosRegistrationInfo is Parcelable or
                // Serializable.
                intent.putExtra(SettingsActivity.REGISTRATION_INFO, registrationInfo)
                intent.putExtra(SettingsActivity.IMEI_BIVYSTICKSERIAL, deviceIMEI)
                activity.startActivity(intent)
            } else {
                val intent = Intent(activity, RegistrationInfoActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(SettingsActivity.MODE_REGISTER, 0)
                intent.putExtra(SettingsActivity.REGISTRATION_INFO, registrationInfo)
                intent.putExtra(SettingsActivity.IMEI_BIVYSTICKSERIAL, deviceIMEI)
                activity.startActivity(intent)
            }
        }
    }
}
