/*
 * Sends one SOS-end request to the Flare device and then stops. onStartCommand blocks a second
 * start and creates a Handler, then getLocationAndEndSos reads GPS, clears the device's pending
 * messages and writes the end message. If GPS or Bluetooth is unavailable, it reposts itself on
 * the handler and tries again. The service keeps running until one write goes through.
 */
package renmevio.flaremessaging.sos

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import renmevio.flaremessaging.App
import renmevio.flaremessaging.messaging.DebugHelper
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.utils.GPSTracker

class EndGeosService : Service() {

    val TAG = "EndGEOSService"
    /**
     * Set on the first start so that later startService calls on the same instance return early
     * instead of starting a parallel retry loop.
     */
    var started = false
    var handler: Handler? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Starting EndGEOSService")

        if (started) {
            Log.d(TAG, "Already Started")
            return START_NOT_STICKY
        }

        started = true
        // Created on the thread running onStartCommand, so retries posted to it run on that
        // thread's looper.
        handler = Handler()
        getLocationAndEndSos()
        return START_NOT_STICKY
    }

    private fun getLocationAndEndSos() {
        DebugHelper.saveMessage(applicationContext, "Attempting to end SOS")
        val gps = GPSTracker(applicationContext)

        if (gps.canGetLocation) {
            DebugHelper.saveMessage(applicationContext, "GPS location captured")

            // Clear all pending messages waiting to be sent
            FlareDevice.clearDeviceBuffer(applicationContext)
            val loc = gps.location!!
            val lat = loc.latitude
            val long = loc.longitude
            val numSats = gps.numSats
            // Seconds since the epoch. Integer division drops the milliseconds, so 12345678 ms
            // gives 12345.
            val time = System.currentTimeMillis() / 1000

            if (FlareDevice.bluetoothAvailable()) {
                DebugHelper.saveMessage(applicationContext, "Writing SOS end request to device")
                // Payload fields in order: time, a literal 1, the SOS end address, latitude,
                // longitude and satellite count.
                FlareDevice.writeCharacteristic(applicationContext, "01=$time,1,${App.SOS_END_MESSAGE_ADDRESS},$lat,$long,$numSats")
                DebugHelper.saveMessage(applicationContext, "End request sent to device")
                stopSelf()
            } else {
                // 1000 * 3 is 3000 ms. The retry starts again from the GPS read, so the device
                // buffer is cleared again before the next write.
                handler!!.postDelayed({
                    DebugHelper.saveMessage(applicationContext, "Flare device not connected. Will try again in 30 seconds")
                    getLocationAndEndSos()
                }, 1000 * 3)
            }

        } else {
            DebugHelper.saveMessage(applicationContext, "GPS location unavailable. Will try again in 30 seconds")
            Toast.makeText(applicationContext, "We were unable to get your location, we will try again automatically in 30 seconds", Toast.LENGTH_LONG).show()
            handler!!.postDelayed({
                getLocationAndEndSos()
            }, 1000 * 3)
        }
    }


}
