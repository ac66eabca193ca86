/*
 * Scans for a Bluetooth LE device named FLARE and hands the first match to
 * FlareDevice.setupDevice. onStartCommand fills the companion's shared state (context, handler,
 * adapter and scanner) that the scan helpers rely on, so it must run before toggleConnection. Each
 * scan ends either on a match or after a 30-second timeout, and a timeout with no connection is
 * reported through a saved message and a disconnected broadcast.
 */
package renmevio.flaremessaging.messaging

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import renmevio.flaremessaging.R

class RenmevioBLEService : Service() {
	val TAG = "RenmevioBLEService"
	var started = false

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d(TAG, "Starting BLE Service")
		if (started) {
			Log.d(TAG, "Already Started")
			return START_STICKY
		}
		started = true
		mContext = applicationContext
		// The handler is created on the thread running onStartCommand, so the scan timeout later
		// runs on that same thread.
		mHandler = Handler()

		val bluetoothManager: BluetoothManager =
			getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
		mBluetoothAdapter = bluetoothManager.adapter

		// Without an adapter the device has no Bluetooth, so no scan is started.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
			return START_REDELIVER_INTENT
		}
		mBluetoothLeScanner = mBluetoothAdapter?.bluetoothLeScanner
		// A scan runs only when FlareDevice reports that no connection is available.
		if (!FlareDevice.bluetoothAvailable()) {
			scanLeDevice(true, applicationContext)
		}
		return START_STICKY
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	companion object {
		var mBluetoothLeScanner: BluetoothLeScanner? = null
		var mHandler: Handler? = null
		var mContext: Context? = null
		var mBluetoothAdapter: BluetoothAdapter? = null
		val SCAN_PERIOD: Long = 30000
		var mScanning: Boolean = false

		/**
		 * Works as a switch: an open connection is disconnected, and otherwise a new scan starts.
		 */
		fun toggleConnection(context: Context) {
			if (FlareDevice.bluetoothAvailable())
				FlareDevice.mBluetoothGatt!!.disconnect()
			else
				scanLeDevice(true, context)
		}

		private fun scanLeDevice(enable: Boolean, context: Context) {
			mContext = context
			if (enable) {
				startTheScan()
			} else {
				stopTheScan(false)
			}
		}

		private fun startTheScan() {
			// The mScanning guard stops overlapping calls from starting a second scan or posting a
			// second timeout.
			if (!mScanning) {
				mScanning = true
				DebugHelper.saveMessage(mContext!!, "Scanning for Flare Device")
				val connecting = Intent("renmevio_device.connecting")
				mContext!!.sendBroadcast(connecting)
				// Stops scanning after a pre-defined scan period.
				mHandler!!.postDelayed({
															 stopTheScan(false)
														 }, SCAN_PERIOD)
				// The filter matches the advertised name exactly, and onScanResult checks the name
				// again while ignoring case.
				val filter = ScanFilter.Builder().setDeviceName("FLARE").build()
				val filterList = ArrayList<ScanFilter>()
				filterList.add(filter)
				val settings = ScanSettings.Builder().build()

				mBluetoothLeScanner?.startScan(filterList, settings, mScanCallback)
			}
		}

		private fun stopTheScan(deviceFound: Boolean) {
			if (mScanning) {
				// The pending timeout belongs to this scan, and must not stop a later one.
				mHandler?.removeCallbacksAndMessages(null)
				mBluetoothLeScanner?.stopScan(mScanCallback)
				mBluetoothLeScanner?.flushPendingScanResults(mScanCallback)
				// Only a timeout with no match and no connection counts as a failure, because a
				// match passes true and skips this block.
				if (!deviceFound && !FlareDevice.bluetoothAvailable()) {
					DebugHelper.saveMessage(mContext!!, "Flare Not Found")
					val disconnected = Intent("renmevio_device.disconnected")
					mContext!!.sendBroadcast(disconnected)
				}
			}
			// The flag is cleared even when no scan was running, so it always ends up false.
			mScanning = false
		}

		private val mScanCallback: ScanCallback = object : ScanCallback() {
			override fun onScanResult(callbackType: Int, result: ScanResult) {
				// An unnamed device gives a null name, and the nullable equals then returns false.
				// Stopping the scan first cancels the timeout, so the match is not later reported
				// as not found.
				if (result.device.name.equals("flare", ignoreCase = true)) {
					stopTheScan(true)
					FlareDevice.setupDevice(result.device, mContext!!)
				}
			}

			override fun onBatchScanResults(results: List<ScanResult>) {}
			override fun onScanFailed(errorCode: Int) {}
		}
	}
}
