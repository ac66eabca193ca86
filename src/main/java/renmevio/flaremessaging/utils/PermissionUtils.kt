/*
 * Shows dialogs around runtime permission requests. The rationale dialog's OK button calls
 * requestPermissions with the caller's request code, so the result comes back to that activity's
 * onRequestPermissionsResult. When closeOnCancel is set, Cancel chains to exitOnPermissionError,
 * which explains the problem and finishes the activity once the user confirms.
 */
package renmevio.flaremessaging.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import renmevio.flaremessaging.R

class PermissionUtils {
    companion object {
        /**
         * With the default closeOnCancel of false, Cancel only dismisses the dialog and leaves the
         * permissions unrequested.
         */
        fun showPermissionAlert(activity: AppCompatActivity, message: String, permissions: Array<String>, requestCode: Int, closeOnCancel: Boolean = false) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.app_name)
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                activity.requestPermissions(permissions, requestCode)
            }
            builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                if(closeOnCancel) {
                    exitOnPermissionError(activity)
                }
            }
            val dialog = builder.create()
            dialog.show()
        }

        fun exitOnPermissionError(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.permission_title)
            builder.setMessage(R.string.permission_message)
            // Only the positive button finishes the activity. Dismissing the dialog with Back
            // leaves the activity open, because dialogs can be cancelled by default.
            builder.setPositiveButton(android.R.string.yes) { _, _ ->
                activity.finish()
            }
            val dialog = builder.create()
            dialog.show()
        }
    }
}
