/*
 * Turns SOS mode on and off through the sos_mode_on, sos_requested_off and sos_ticket_id
 * preferences, and broadcasts SOS_MODE_CHANGE whenever sos_mode_on changes. Turning on happens at
 * once and starts StartGeosService. Turning off takes two steps: requestToTurnOffSos confirms with
 * the user, marks the request and starts EndGeosService, and turnOffSOSMode later clears the
 * state. Both entry points need a Bluetooth connection to the device and otherwise only show a
 * prompt. Dialogs are built from the context passed in, so it must be one that can show a window,
 * such as an Activity.
 */
package renmevio.flaremessaging.sos

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.utils.PreferenceHelper

class SOSHelper {

    companion object {

        /**
         * Action of the broadcast sent after sos_mode_on changes, so listeners can refresh their
         * SOS display.
         */
        const val SOS_MODE_CHANGE = "sos_mode_change"

        fun turnOnSOSMode(context: Context) {
            println("# Turning on SOS Mode")
            if (FlareDevice.bluetoothAvailable()) {
                PreferenceHelper.setBoolean("sos_mode_on", true)
                context.sendBroadcast(Intent(SOS_MODE_CHANGE))
                context.startService(Intent(context, StartGeosService::class.java))
            } else {
                connectToBluetooth(context)
            }
        }

        fun requestToTurnOffSos(activity: Activity) {
            if (FlareDevice.bluetoothAvailable()) {
                // sos_requested_off stays true from confirmation until turnOffSOSMode resets it,
                // so a second request shows a notice instead of starting EndGeosService again.
                if (PreferenceHelper.getBoolean("sos_requested_off", false)) {
                    showSosAlreadyRequestedToBeOffAlert(activity)
                } else {
                    showConfirmSosOffAlert(activity)
                }
            } else {
                connectToBluetooth(activity)
            }
        }

        private fun connectToBluetooth(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("SOS Mode")
            builder.setMessage("Please connect to your Flare Device")
            builder.setPositiveButton("Ok") { dialog, which ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }

        private fun showSosAlreadyRequestedToBeOffAlert(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("SOS Mode")
            builder.setMessage("You have already requested to end SOS Mode. Once received by GEOS, SOS mode will be cleared automatically.")
            builder.setPositiveButton("Ok") { dialog, which ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }

        private fun showConfirmSosOffAlert(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("SOS Mode")
            builder.setMessage("Are you sure you want to turn off SOS Mode? A request will be sent to GEOS who will turn SOS Mode off once received. The Flare app will continue to show SOS mode until GEOS receives this request. In order to ensure this message is received by GEOS, all pending messages waiting to be sent will be cleared.")
            builder.setPositiveButton("Yes, cancel SOS Mode") { dialog, which ->
                PreferenceHelper.setBoolean("sos_requested_off", true)
                activity.startService(Intent(activity, EndGeosService::class.java))
                dialog.dismiss()
            }


            // An AlertDialog dismisses itself after any button click, so this empty handler just
            // closes it and changes nothing.
            builder.setNegativeButton("No") { dialog, which ->

            }

            val dialog = builder.create()
            dialog.show()
        }

        fun turnOffSOSMode(context: Context) {
            PreferenceHelper.setBoolean("sos_mode_on", false)
            // Resetting sos_requested_off here lets the next SOS be ended with a fresh request.
            PreferenceHelper.setString("sos_ticket_id", "")
            PreferenceHelper.setBoolean("sos_requested_off", false)
            context.sendBroadcast(Intent(SOS_MODE_CHANGE))
        }
    }
}
