/*
 * Displays the Bluetooth connection state, a signal strength icon and a battery icon, and lets the
 * user connect or disconnect. onCreate registers five broadcast receivers on the host activity,
 * and onDestroy unregisters the same five. Connection broadcasts redraw the status button. Signal
 * and battery broadcasts store an integer in the companion object and then redraw the matching
 * icon. onCreateView must run before any redraw, because the redraw methods read the lateinit
 * rootView and signalStrengthIcon, and onResume rebuilds all three displays from
 * FlareDevice.bluetoothAvailable() and the stored companion values.
 */
package renmevio.flaremessaging.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.messaging.RenmevioBLEService

/**
 * Shows the status of the bluetooth connection, the signal strength and the battery level
 */
class BluetoothConnectionStatusFragment : Fragment() {
    /**
     * Tag for the Log.d calls in updateBluetoothConnectedIcon.
     */
    val TAG = "ConnectionStatusFrag"

    lateinit var rootView: View

    /**
     * Options menu item with id action_sos, cached in onPrepareOptionsMenu; it stays null until
     * the menu is prepared, and the safe calls in updateBluetoothConnectedIcon skip it until then.
     */
    var item: MenuItem? = null

    /**
     * Sets up the button to connect/disconnect bluetooth and the signal strength icon
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_bluetooth_connection_status, container, false)

        // Disconnect Button Logic
        rootView.findViewById<TextView>(R.id.bluetoothButton).setOnClickListener {
            // With a connection, toggleConnection is called only after the user confirms with the
            // yes_disconnect button; without one, it is called immediately.
            if (FlareDevice.bluetoothAvailable()) {
                // Show A Warning Message When The User Has A Connection
                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle(R.string.app_name)
                builder.setMessage(R.string.disconnect_bluetooth_message)
                builder.setPositiveButton(R.string.yes_disconnect) { _, _ ->
                    RenmevioBLEService.toggleConnection(activity!!.applicationContext)
                }
                // Cancel adds nothing beyond the dialog's default dismissal.
                builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                }
                val alertDialog = builder.create()
                alertDialog.show()
            } else
                RenmevioBLEService.toggleConnection(activity!!.applicationContext)
        }

        // Must be assigned before updateSignalStrength below, which reads this lateinit field.
        signalStrengthIcon = rootView.findViewById(R.id.signalStrengthIcon)

        updateSignalStrength()

        return rootView
    }

    /**
     * Enum For The Connection State
     */
    enum class ConnectionStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Updates The Bluetooth Icon
     */
    private fun updateBluetoothConnectedIcon(status: ConnectionStatus, showToast: Boolean = true) {
        // Both holders are made visible in every state, so the signal and battery icons stay shown
        // even when disconnected; the text set here is overwritten by the branch below.
        rootView.findViewById<TextView>(R.id.bluetoothButton).setText(R.string.bluetooth_connected)
        rootView.findViewById<TextView>(R.id.bluetoothButton).setTextColor(Color.parseColor("#FFFFFF"))
        rootView.findViewById<LinearLayout>(R.id.signalStrengthHolder).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.batteryStatusHolder).visibility = View.VISIBLE

        // The three branches differ only in log text and string resource, and each one makes the
        // cached menu item visible.
        if (status == ConnectionStatus.CONNECTED) {
            Log.d(TAG, "FLARE: Connected")
            rootView.findViewById<TextView>(R.id.bluetoothButton).setText(R.string.bluetooth_connected)
            rootView.findViewById<TextView>(R.id.bluetoothButton).setTextColor(Color.parseColor("#FFFFFF"))
            item?.isVisible = true
        } else if (status == ConnectionStatus.CONNECTING) {
            Log.d(TAG, "FLARE: Connecting")
            rootView.findViewById<TextView>(R.id.bluetoothButton).setText(R.string.bluetooth_connecting)
            rootView.findViewById<TextView>(R.id.bluetoothButton).setTextColor(Color.parseColor("#FFFFFF"))
            item?.isVisible = true
        } else {
            Log.d(TAG, "FLARE: Disconnected (Tap To Connect)")
            rootView.findViewById<TextView>(R.id.bluetoothButton).setText(R.string.bluetooth_disconnected)
            rootView.findViewById<TextView>(R.id.bluetoothButton).setTextColor(Color.parseColor("#FFFFFF"))
            item?.isVisible = true
        }

        // LightingColorFilter multiplies each colour channel by black (zero) and adds white, so
        // every pixel draws as white while its alpha is kept; a grey 0x808080 becomes 0xFFFFFF.
        val whiteColorFilter: ColorFilter = LightingColorFilter(Color.BLACK, Color.WHITE)
        rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setColorFilter(whiteColorFilter)
        rootView.findViewById<ImageView>(R.id.signalStrengthIcon).setColorFilter(whiteColorFilter)
    }

    /**
     * The three connection receivers map actions ending in connected, disconnected and connecting
     * to the matching ConnectionStatus and ignore the intent's extras.
     */
    private val bluetoothConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBluetoothConnectedIcon(ConnectionStatus.CONNECTED, false)
        }
    }

    private val bluetoothDisconnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBluetoothConnectedIcon(ConnectionStatus.DISCONNECTED, false)
        }
    }

    private val bluetoothConnectingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBluetoothConnectedIcon(ConnectionStatus.CONNECTING, false)
        }
    }

    /**
     * Set the bluetooth receivers
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Senders must use these exact action strings. The signal and battery filters are built
        // from the companion fields' values at this moment, so changing those fields later leaves
        // the registered filters unchanged.
        activity?.registerReceiver(bluetoothConnectedReceiver, IntentFilter("renmevio_device.connected"))
        activity?.registerReceiver(bluetoothDisconnectedReceiver, IntentFilter("renmevio_device.disconnected"))
        activity?.registerReceiver(bluetoothConnectingReceiver, IntentFilter("renmevio_device.connecting"))
        activity?.registerReceiver(signalStrengthReceiver, IntentFilter(signalStrengthIntent))
        activity?.registerReceiver(batteryStrengthReceiver, IntentFilter(batteryStrengthIntent))
    }

    override fun onResume() {
        super.onResume()
        // Only CONNECTED or DISCONNECTED is derived here, so CONNECTING shows only while a
        // connecting broadcast is the latest one received after resume.
        updateBluetoothConnectedIcon(if (FlareDevice.bluetoothAvailable()) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED, false)
        updateBatteryStrength()
        updateSignalStrength()
    }

    /**
     * Unregister the bluetooth receivers
     */
    override fun onDestroy() {
        // Unregisters exactly the five receivers registered in onCreate, through the same
        // activity.
        super.onDestroy()
        activity?.unregisterReceiver(bluetoothDisconnectedReceiver)
        activity?.unregisterReceiver(bluetoothConnectedReceiver)
        activity?.unregisterReceiver(bluetoothConnectingReceiver)
        activity?.unregisterReceiver(signalStrengthReceiver)
        activity?.unregisterReceiver(batteryStrengthReceiver)
    }

    private val signalStrengthReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra yields 0, which updateSignalStrength draws as sat_strength_0.
            signalStrength = intent.getIntExtra("strength", 0)
            updateSignalStrength()
        }
    }

    private val batteryStrengthReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra yields 0, which like the initial -1 falls through to the lowest
            // battery branch.
            batteryStrength = intent.getIntExtra("batteryStrength", 0)
            updateBatteryStrength()
        }
    }

    /**
     * These values are shared by all instances and outlive any single fragment, so a recreated
     * fragment redraws the last received readings. batteryStrength starts at -1, below every
     * threshold.
     */
    companion object {
        var signalStrength = 0
        var batteryStrength = -1
        var signalStrengthIntent = "SignalStrength"
        var batteryStrengthIntent = "BatteryStrength"
    }

    private fun updateSignalStrength() {
        // Values 3 and 4 share sat_strength_3 and 5 uses sat_strength_4; anything else, including
        // 0, negatives or values above 5, shows sat_strength_0.
        when (BluetoothConnectionStatusFragment.signalStrength) {
            5 -> signalStrengthIcon.setImageResource(R.drawable.sat_strength_4)
            4 -> signalStrengthIcon.setImageResource(R.drawable.sat_strength_3)
            3 -> signalStrengthIcon.setImageResource(R.drawable.sat_strength_3)
            2 -> signalStrengthIcon.setImageResource(R.drawable.sat_strength_2)
            1 -> signalStrengthIcon.setImageResource(R.drawable.sat_strength_1)
            else -> {
                signalStrengthIcon.setImageResource(R.drawable.sat_strength_0)
            }
        }
        val whiteColorFilter: ColorFilter = LightingColorFilter(Color.BLACK, Color.WHITE)
        rootView.findViewById<ImageView>(R.id.signalStrengthIcon).setColorFilter(whiteColorFilter)
    }

    /**
     * Set in onCreateView; every redraw of the signal icon goes through it.
     */
    lateinit var signalStrengthIcon: ImageView

    private fun updateBatteryStrength() {
        val batteryStrength = BluetoothConnectionStatusFragment.batteryStrength
        // Thresholds are checked from highest down and the first match wins: 3900 fails 4500 but
        // passes 3800 and shows battery_80, 1500 shows battery_30, and 1499 reaches the else
        // branch.
        when {
            batteryStrength >= 4500 -> rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_100)
            batteryStrength >= 3800 -> rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_80)
            batteryStrength >= 3000 -> rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_60)
            batteryStrength >= 1500 -> rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_30)
            else -> {
                // Below 1500 the icon depends on the connection: battery_20 while Bluetooth is
                // reported available, battery_unknown otherwise, so the initial -1 shows unknown
                // when disconnected.
                if (FlareDevice.bluetoothAvailable())
                    rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_20)
                else
                    rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setImageResource(R.drawable.battery_unknown)
            }
        }
        val whiteColorFilter: ColorFilter = LightingColorFilter(Color.BLACK, Color.WHITE)
        rootView.findViewById<ImageView>(R.id.batteryStatusIcon).setColorFilter(whiteColorFilter)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs each time the menu is prepared, refreshing the item that connection updates make
        // visible.
        item = menu.findItem(R.id.action_sos)
    }
}
