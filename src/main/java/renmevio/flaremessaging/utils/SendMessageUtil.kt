/*
 * Decides whether an outgoing text goes out as a cellular SMS or is written to the
 * Bluetooth-connected FlareDevice, and then sends it. The choice rests on the stored
 * "send_message_preference" value, an emergency flag, and live checks of the cell network and
 * Bluetooth. send routes the text to one of two private senders and turns their Boolean result
 * into a SendStatus. The senders also give the user feedback on failure, through a permission
 * request, a dialog or a toast, so they need an Activity on a thread with a Looper.
 * isSendingBySatellite repeats the same routing without sending, for callers that only need to
 * know the transport.
 */
package renmevio.flaremessaging.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import renmevio.flaremessaging.App
import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.objects.Message

class SendMessageUtil {
    companion object {
        /**
         * These values are compared case-insensitively with the stored preference. A missing or
         * unrecognised value, including the default, takes the prefer-cellular path in send and
         * isSendingBySatellite.
         */
        private var SEND_MESSAGE_PREFERENCE_CELL_ONLY = "cellular_only"
        private var SEND_MESSAGE_PREFERENCE_BLUETOOTH_ONLY = "bluetooth_only"
        private var SEND_MESSAGE_PREFERENCE_PREFER_CELL = "prefer_cellular"
        private var SEND_MESSAGE_PREFERENCE_PREFER_BLUETOOTH = "prefer_satellite"

        /**
         * SUCCESS values name the transport that accepted the message. ERROR covers every refusal,
         * whether from a missing permission, no network, no Bluetooth or a full device queue.
         */
        enum class SendStatus {
            SUCCESS_VIA_BLUETOOTH,
            SUCCESS_VIA_SMS,
            ERROR
        }

        /**
         * Picks a transport and returns how the message went. Each branch sets viaBluetooth before
         * sending, so a failed Bluetooth attempt still yields ERROR and not a success.
         */
        fun send(
            address: String,
            conversationWith: String,
            message: String,
            activity: Activity,
            isEmergencyMessage: Boolean = false
        ): SendStatus {
            var sent = false
            var viaBluetooth = false
            val preference = PreferenceHelper.getString(
                "send_message_preference",
                SEND_MESSAGE_PREFERENCE_PREFER_CELL
            )

            // An emergency message always goes to the Bluetooth path, whatever the preference
            // says, and it never falls back to cellular.
            if (isEmergencyMessage || preference.equals(SEND_MESSAGE_PREFERENCE_BLUETOOTH_ONLY, ignoreCase = true)) {
                viaBluetooth = true
                sent = sendSMSViaBluetooth(address, conversationWith, message, activity)
            } else if (preference.equals(SEND_MESSAGE_PREFERENCE_CELL_ONLY, ignoreCase = true)) {
                sent = sendSMSViaCellular(address, message, activity)
            } else if (preference.equals(SEND_MESSAGE_PREFERENCE_PREFER_BLUETOOTH, ignoreCase = true)) {
                // Prefer-Bluetooth uses cellular only when Bluetooth is down and a cell network
                // exists. With both down it still tries Bluetooth, which shows a toast and returns
                // false.
                if (bluetoothAvailable() || !cellAvailable(activity)) {
                    viaBluetooth = true
                    sent = sendSMSViaBluetooth(address, conversationWith, message, activity)
                } else {
                    viaBluetooth = false
                    sent = sendSMSViaCellular(address, message, activity)
                }
            } else {
                // Prefer-cellular falls back to Bluetooth only when there is no cell network and
                // Bluetooth is up. With both down it tries cellular, which returns false at once
                // and gives ERROR.
                if (!cellAvailable(activity) && bluetoothAvailable()) {
                    viaBluetooth = true
                    sent = sendSMSViaBluetooth(address, conversationWith, message, activity)
                } else {
                    viaBluetooth = false
                    sent = sendSMSViaCellular(address, message, activity)
                }
            }

            if (sent) {
                return if (viaBluetooth) {
                    SendStatus.SUCCESS_VIA_BLUETOOTH
                } else {
                    SendStatus.SUCCESS_VIA_SMS
                }
            } else {
                return SendStatus.ERROR
            }
        }

        /**
         * Returns true as soon as SmsManager accepts the text. No sent or delivery intents are
         * passed, so radio-level failures are never seen here.
         */
        private fun sendSMSViaCellular(
            address: String,
            message: String,
            activity: Activity
        ): Boolean {
            if (!cellAvailable(activity)) return false

            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.SEND_SMS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val formattedDest = PhoneNumberFormatter.getFormattedPhoneNumber(activity, address)
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(formattedDest, null, message, null, null)
                // Handler() binds to the calling thread's Looper. After 1500 ms it broadcasts a
                // refresh, presumably so lists reload once the system has recorded the SMS.
                Handler().postDelayed({
                    val refreshIntent = Intent("renmevio.refresh_messages")
                    activity.sendBroadcast(refreshIntent)
                }, 1500)
                return true
            } else {
                // Without permission it asks for SEND_SMS and returns false right away. The
                // message is not queued, so the caller gets ERROR and the user must send again
                // after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.SEND_SMS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.SEND_SMS),
                            1234
                        )
                    }
                }
                return false
            }
        }

        /**
         * Builds a comma-separated payload: "01=", the send time in whole seconds, "1", the
         * destination and the text. For example, 12345678 ms gives "01=12345,1,<dest>,<text>".
         */
        private fun sendSMSViaBluetooth(
            address: String,
            conversationWith: String,
            message: String,
            activity: Activity
        ): Boolean {
            val timestamp = System.currentTimeMillis()
            // The SOS address is passed through unchanged, and every other address is normalised
            // by PhoneNumberFormatter.
            val newMessageData = "01=" + timestamp / 1000 + ",1," + (if (address == App.SOS_MESSAGE_ADDRESS) {
                address
            } else {
                PhoneNumberFormatter.getFormattedPhoneNumber(activity, address)
            }) + "," + message
            println("# full message $newMessageData")

            if (bluetoothAvailable()) {
                // The capacity check comes before the write. A local Message record, carrying both
                // the millisecond and the second timestamp, is saved only after the write is made.
                if (FlareDevice.canAcceptMessage(newMessageData)) {
                    FlareDevice.writeCharacteristic(activity, newMessageData)
                    Message(
                        activity,
                        timestamp,
                        timestamp / 1000,
                        message,
                        3,
                        address,
                        conversationWith,
                        0
                    ).save()
                    return true
                } else {
                    // A full device queue is reported in a dialog and not a toast, and the method
                    // then returns false.
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(activity.getString(R.string.app_name))
                    builder.setMessage("The satellite message queue is full. Please wait until the queue has less messages, or try to send via Cellular.")
                    builder.setPositiveButton("Ok") { dialog, which ->
                        dialog.cancel()
                    }
                    builder.show()
                }
            } else {
                Toast.makeText(activity, "Bluetooth Not Available", Toast.LENGTH_SHORT).show()
            }

            return false
        }

        /**
         * Cellular counts as available only when the network type is known and the device can send
         * SMS. Both checks must pass.
         */
        private fun cellAvailable(activity: Context): Boolean {
            val telephonyManager =
                activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN
                && telephonyManager.isSmsCapable
            ) {
                return true
            }
            return false
        }

        @SuppressLint("MissingPermission")
        private fun bluetoothAvailable(): Boolean {
            return FlareDevice.bluetoothAvailable()
        }

        /**
         * Repeats send's routing without the emergency flag. An emergency message can still go via
         * Bluetooth while this returns false.
         */
        fun isSendingBySatellite(activity: Activity): Boolean {
            val preference = PreferenceHelper.getString(
                "send_message_preference",
                SEND_MESSAGE_PREFERENCE_PREFER_CELL
            )
            if (preference.equals(SEND_MESSAGE_PREFERENCE_CELL_ONLY, ignoreCase = true)) {
                return false
            } else if (preference.equals(SEND_MESSAGE_PREFERENCE_BLUETOOTH_ONLY, ignoreCase = true)) {
                return true
            } else if (preference.equals(SEND_MESSAGE_PREFERENCE_PREFER_BLUETOOTH, ignoreCase = true)) {
                if (bluetoothAvailable() || !cellAvailable(activity)) {
                    return true
                } else {
                    return false
                }
            }

            if (!cellAvailable(activity) && bluetoothAvailable()) {
                return true
            }
            return false
        }
    }
}
