/*
 * Posts an SOS notification on the first start, then runs a ping loop on a Handler.
 * scheduleNextPing posts getLocationAndSend ten minutes ahead, and each ping that finds SOS mode
 * on ends by calling scheduleNextPing again, so at most one callback is pending. When GPS or
 * Bluetooth is unavailable, that ping is skipped rather than retried early. The first ping comes
 * one full interval after start.
 */
package renmevio.flaremessaging.sos

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat

import renmevio.flaremessaging.messaging.DebugHelper
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.utils.GPSTracker
import renmevio.flaremessaging.utils.NotificationUtils
import renmevio.flaremessaging.utils.PreferenceHelper

/**
 * While sos_mode_on is set, this writes a location ping to the device on a fixed interval. It
 * stops itself once a ping or scheduling finds the preference cleared.
 */
class SOSLocationService : Service() {

    val TAG = "RenmevioSosLocService"
    /**
     * Used as the address field of every location payload.
     */
    val GEOS_LOCATION_NUMBER = "9999999997"
    /**
     * Stops a repeated startService from scheduling a second loop. An instance recreated after
     * START_STICKY starts with this false again.
     */
    var started = false
    var handler: Handler? = null


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Starting SOS Location Service")

        if (started) {
            Log.d(TAG, "Already Started")
            // START_STICKY asks the system to recreate the service after it is killed. The new
            // instance restarts the loop, or stops at once if SOS mode is off.
            return Service.START_STICKY
        }
        println("# should start service here")
        // Create notification
        NotificationUtils.notificationForSOSLocation(applicationContext)
        started = true
        handler = Handler()
        scheduleNextPing()
        return Service.START_STICKY
    }



    private fun getLocationAndSend() {
        DebugHelper.saveMessage(applicationContext, "Attempting to send location ping")
        // Checked again when the ping fires, because SOS mode may have been turned off during the
        // ten-minute wait.
        if (!PreferenceHelper.getBoolean("sos_mode_on", false)) {
            DebugHelper.saveMessage(applicationContext, "SOS Mode Off. No need to fetch location")
            stopSelf()
            return
        }

        val gps = GPSTracker(this)
        if (gps.canGetLocation) {
            DebugHelper.saveMessage(applicationContext, "Location found")
            val loc = gps.location!!
            val lat = loc.latitude
            val long = loc.longitude
            val numSats = gps.numSats
            val time = System.currentTimeMillis() / 1000

            if (FlareDevice.bluetoothAvailable()) {
                DebugHelper.saveMessage(applicationContext, "Writing location to device")
                FlareDevice.writeCharacteristic(applicationContext, "01=$time,1,$GEOS_LOCATION_NUMBER,$lat,$long,$numSats")
            } else {
                DebugHelper.saveMessage(applicationContext, "Flare not connected, location ping ignored")
            }

            Log.d(TAG, "------> $lat $long $numSats")

        } else {
            DebugHelper.saveMessage(applicationContext, "Unable to get location")
            Log.d(TAG, "----> Cant get location")
        }
        // Reached whether or not a location was sent, so a missing fix or connection costs only
        // one interval.
        scheduleNextPing()
    }

    // The ongoing notification stands for the running service, so it goes when the service does.
    override fun onDestroy() {
        super.onDestroy()
        NotificationManagerCompat.from(this).cancel(NotificationUtils.SOS_NOTIFICATION_ID)
    }

    private fun scheduleNextPing() {
        // 1000 * 60 * 10 is 600000 ms between pings. Once the flag is cleared the loop ends here,
        // and onDestroy removes the notification.
        if (PreferenceHelper.getBoolean("sos_mode_on", false)) {
            // We are still on sos mode, keep checking for location
            // Send location every 600 seconds or 10 minutes
            handler!!.postDelayed({
                DebugHelper.saveMessage(applicationContext, "Next ping scheduled")
                getLocationAndSend()
            }, 1000 * 60 * 10)
        } else {
            DebugHelper.saveMessage(applicationContext, "SOS Ended, no more location pings scheduled")
            stopSelf()
        }
    }


}
