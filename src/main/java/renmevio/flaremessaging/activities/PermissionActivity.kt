/*
 * Acts as a gate before MainActivity: it shows the welcome walkthrough when WelcomeHelper decides
 * to, then checks runtime permissions and opens MainActivity once all of them are held. onCreate
 * sets walkthroughShown from WelcomeHelper.show, and the first onResume after that returns early,
 * so the check runs on the next resume. Missing permissions go through
 * PermissionUtils.showPermissionAlert with request code 123. onRequestPermissionsResult then
 * either proceeds or calls PermissionUtils.exitOnPermissionError.
 */
package renmevio.flaremessaging.activities

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.stephentuso.welcome.WelcomeHelper

import renmevio.flaremessaging.BuildConfig
import renmevio.flaremessaging.R
import renmevio.flaremessaging.utils.PermissionUtils
import renmevio.flaremessaging.utils.PreferenceHelper

class PermissionActivity : AppCompatActivity() {
    /**
     * True only between onCreate and the next onResume, which clears it.
     */
    var walkthroughShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        PreferenceHelper.init(this, null)

        val welcomeHelper = WelcomeHelper(this, RenmevioWelcomeActivity::class.java)

        walkthroughShown = welcomeHelper.show(intent.extras)
    }

    override fun onResume() {
        super.onResume()

        // The application id contains no "full", so every resume sets send_message_preference to
        // bluetooth_only.
        if (!BuildConfig.APPLICATION_ID.contains("full")) {
            PreferenceHelper.setString("send_message_preference", "bluetooth_only")
        }

        if (walkthroughShown) {
            walkthroughShown = false
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31 on; below it they are always
            // denied, and the location permissions cover the scan.
            val permissions = arrayOf(
                ACCESS_COARSE_LOCATION,
                ACCESS_FINE_LOCATION,
                BLUETOOTH_SCAN,
                BLUETOOTH_CONNECT,
                READ_PHONE_STATE
            ).filter { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || (it != BLUETOOTH_SCAN && it != BLUETOOTH_CONNECT) }
            // On API 31 and up five permissions are checked, on API 23 to 30 three. A single
            // missing one is enough to show the alert, which asks for the whole list.
            if (permissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {

                PermissionUtils.showPermissionAlert(
                    this,
                    getString(R.string.bluetooth_permission_rationale), permissions.toTypedArray(), 123, true
                )

            } else {
                goToMainActivity()
            }
        } else {
            goToMainActivity()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            123 -> {
                // Every result must be granted. An empty result array also passes all(), so a
                // request that returns no results still leads to MainActivity.
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) goToMainActivity()
                else PermissionUtils.exitOnPermissionError(this)
            }
        }
    }

    private fun goToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes this screen, so going back from MainActivity does not land here.
        finish()
    }


}
