/*
 * Keeps one background timer that passes "11" to FlareDevice.writeCharacteristic every 20 seconds
 * while the service lives, and onDestroy cancels it.
 */
package renmevio.flaremessaging.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class SignalStrengthService : Service() {
	val TAG = "SignalStrengthService"
	var started = false
	private var timer: Timer? = null
	inner class CheckSignalStrength: TimerTask() {
		override fun run() {
			FlareDevice.writeCharacteristic(applicationContext, "11", true)
		}
	}
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d(TAG, "Starting SignalStrengthService")
		// Repeat start commands return early, so only one timer ever exists.
		if (started) {
			Log.d(TAG, "Already Started")
			return START_NOT_STICKY
		}
		started = true
		timer = Timer()
		// A delay of 0 sends the first write at once, and fixed-rate scheduling keeps later runs
		// 20000 ms apart, counted from the first run.
		timer!!.scheduleAtFixedRate(CheckSignalStrength(), 0, 20000)
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		super.onDestroy()
		timer?.cancel()
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}
}
