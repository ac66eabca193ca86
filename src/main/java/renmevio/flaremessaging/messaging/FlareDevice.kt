/*
 * Holds the one BLE link to the Flare. setupDevice connects, and onConnectionStateChange starts
 * service discovery. onServicesDiscovered enables notifications, and onDescriptorWrite stores the
 * characteristic, which from then on makes bluetoothAvailable true. writeCharacteristic queues
 * commands in pendingWrites; writeNext sends one while no write is in flight, and
 * onCharacteristicWrite frees the link for the next. handleAnswer parses each notified answer: it
 * broadcasts readings, tracks queueRoom, marks stored messages sent and saves incoming ones. The
 * fields shared between callers and GATT callbacks are guarded by synchronizing on this object.
 */
package renmevio.flaremessaging.messaging

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import com.orm.SugarRecord
import java.util.LinkedList
import java.util.UUID
import renmevio.flaremessaging.App
import renmevio.flaremessaging.activities.AboutActivity
import renmevio.flaremessaging.fragments.BluetoothConnectionStatusFragment
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.sos.SOSHelper
import renmevio.flaremessaging.utils.NotificationUtils
import renmevio.flaremessaging.utils.PreferenceHelper

/**
 * The app's GATT client to the Flare.
 *
 * Wire format: each write is an ASCII command on the Flare's characteristic, and the Flare answers
 * by notification on the same characteristic as "<command>=<value>":
 *   "20"        device id                  -> "20=<id>"
 *   "11"        signal                     -> "11=<level 0-5>"
 *   "30"        battery                    -> "30=<millivolts>"
 *   "01=<secs>,1,<number>,<text>" or "01=<secs>,1,<number>,<lat>,<long>,<sats>"
 *               queue a satellite message  -> "01=<bytes free in the outgoing queue>"
 *   "02"        empty the outgoing queue   -> "02=<bytes free in the outgoing queue>"
 *   "15", "95"  reset                      -> "15=OK", "95=OK"
 * and, unasked:
 *   "03=<secs>,<bytes free>"  the queued message written with <secs> has gone out
 *   "04=<number>,<text>"      an incoming satellite message
 */
object FlareDevice {
    val SERVICE_UUID: UUID = UUID.fromString("0000fa00-0000-1000-8000-00805f9b34fb")
    val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb")
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * on.
     */
    val NOTIFICATION_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    const val CLEAR_QUEUE = "02"
    const val MESSAGE_SENT = "03"
    const val MESSAGE_RECEIVED = "04"
    // Satellite inbox: the list shows it with the satellite icon and not as sent.
    const val TYPE_SATELLITE_RECEIVED = 5

    /**
     * Set by setupDevice. The callbacks use mContext!!, so setupDevice must run before any link
     * event.
     */
    var mContext: Context? = null
    var mBluetoothGatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    // A GATT link takes one write at a time: the rest wait here, in order.
    private val pendingWrites = LinkedList<String>()
    private var writing = false
    /**
     * Room in the Flare's outgoing queue, in characters. It starts unbounded, so canAcceptMessage
     * accepts anything until the Flare reports a number; onDescriptorWrite resets it for each new
     * link.
     */
    private var queueRoom = Int.MAX_VALUE

    fun bluetoothAvailable() = characteristic != null

    fun setupDevice(device: BluetoothDevice, context: Context) {
        mContext = context.applicationContext
        PreferenceHelper.init(mContext, null)
        DebugHelper.saveMessage(mContext!!, "Connecting to Flare")
        // autoConnect is false, so this is a direct, one-off connection attempt.
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback)
    }

    /**
     * Queues data for the Flare. isPoll marks the periodic polls: a poll is dropped while the same
     * poll still waits, so a slow link does not pile them up.
     */
    fun writeCharacteristic(context: Context, data: String, isPoll: Boolean = false) {
        synchronized(this) {
            // Writes are dropped silently while no link is set up. Only an identical poll string
            // is deduplicated: if "11" still waits, another "11" poll is skipped, but a non-poll
            // "11" is still queued.
            if (!bluetoothAvailable() || (isPoll && pendingWrites.contains(data))) return
            pendingWrites.add(data)
        }
        writeNext()
    }

    fun clearDeviceBuffer(context: Context) = writeCharacteristic(context, CLEAR_QUEUE)

    /** Whether the Flare's outgoing queue, as it last reported it, has room for data. */
    fun canAcceptMessage(data: String) = data.length <= queueRoom

    @Suppress("DEPRECATION")
    private fun writeNext(): Unit = synchronized(this) {
        val gatt = mBluetoothGatt
        val target = characteristic
        // While a write is in flight, nothing more is sent; onCharacteristicWrite calls back in
        // once it completes.
        if (writing || gatt == null || target == null) return
        val data = pendingWrites.poll() ?: return
        writing = true
        target.value = data.toByteArray(Charsets.US_ASCII)
        // When the stack refuses the write, this command is logged and dropped, and the next one
        // is tried right away.
        if (!gatt.writeCharacteristic(target)) {
            writing = false
            DebugHelper.saveMessage(mContext!!, "Write to Flare failed: $data")
            writeNext()
        }
    }

    private fun handleAnswer(answer: String) {
        val context = mContext ?: return
        // With no "=", the command is the whole answer and the value is empty. For example,
        // "30=3900" gives command "30" and value "3900", while "15=OK" falls to the else branch
        // and is only logged.
        val command = answer.substringBefore("=")
        val value = answer.substringAfter("=", "")
        when (command) {
            "20" -> {
                PreferenceHelper.setString("savedDeviceIEME", value)
                context.sendBroadcast(Intent(AboutActivity.deviceIdIntent).putExtra("deviceId", value))
            }
            "11" -> context.sendBroadcast(Intent(BluetoothConnectionStatusFragment.signalStrengthIntent)
                .putExtra("strength", value.toIntOrNull() ?: 0))
            "30" -> context.sendBroadcast(Intent(BluetoothConnectionStatusFragment.batteryStrengthIntent)
                .putExtra("batteryStrength", value.toIntOrNull() ?: 0))
            "01", CLEAR_QUEUE -> queueRoom = value.toIntOrNull() ?: queueRoom
            MESSAGE_SENT -> {
                // For example, "03=120,44" gives seconds "120" and room 44. Every stored unsent
                // message whose seconds column is 120 is marked sent, since seconds is the key the
                // 01 command carried.
                val (seconds, room) = value.split(",", limit = 2)
                queueRoom = room.toIntOrNull() ?: queueRoom
                for (message in SugarRecord.find(Message::class.java, "seconds = ? and sent = 0", seconds)) {
                    message.sent = 1
                    message.save()
                }
                context.sendBroadcast(Intent("renmevio.refresh_messages"))
            }
            MESSAGE_RECEIVED -> {
                // limit = 2 keeps commas inside the text. "04=+15555550123,Hi, all" gives the
                // number and "Hi, all".
                val (number, text) = value.split(",", limit = 2)
                receiveMessage(context, number, text)
            }
            else -> DebugHelper.saveMessage(context, "Flare answered $answer")
        }
    }

    private fun receiveMessage(context: Context, number: String, text: String) {
        val now = System.currentTimeMillis()
        val name = contactName(context, number) ?: number
        // Saved with the time in both milliseconds and seconds, and read 0, so it counts as
        // unread.
        Message(context, now, now / 1000, text, TYPE_SATELLITE_RECEIVED, number, name, 0).save()
        NotificationUtils.notify(name, number, text, context)
        // A message from App.SOS_END_MESSAGE_ADDRESS also ends SOS mode.
        if (number == App.SOS_END_MESSAGE_ADDRESS) SOSHelper.turnOffSOSMode(context)
        context.sendBroadcast(Intent("renmevio.refresh_messages"))
    }

    /**
     * Returns null when no contact matches or the lookup throws, and the caller then shows the
     * number.
     */
    private fun contactName(context: Context, number: String): String? = try {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null // No contacts access.
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DebugHelper.saveMessage(mContext!!, "Flare link up, discovering services")
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the characteristic makes bluetoothAvailable false, and any writes still
                // waiting are discarded rather than sent on a later link.
                synchronized(this@FlareDevice) {
                    characteristic = null
                    mBluetoothGatt = null
                    pendingWrites.clear()
                    writing = false
                }
                gatt.close()
                DebugHelper.saveMessage(mContext!!, "Flare disconnected")
                mContext!!.sendBroadcast(Intent("renmevio_device.disconnected"))
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val found = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
            val descriptor = found?.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID)
            // A missing service, characteristic or descriptor, or refused notifications, ends in
            // disconnect, which then runs the disconnected branch above.
            if (descriptor == null || !gatt.setCharacteristicNotification(found, true)) {
                DebugHelper.saveMessage(mContext!!, "Flare service not found")
                gatt.disconnect()
                return
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Writes stay refused until this descriptor write completes and onDescriptorWrite
            // stores the characteristic.
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            synchronized(this@FlareDevice) {
                // The write status is not checked; any completed descriptor write counts as
                // connected.
                mBluetoothGatt = gatt
                characteristic = descriptor.characteristic
                queueRoom = Int.MAX_VALUE
            }
            DebugHelper.saveMessage(mContext!!, "Flare connected")
            mContext!!.sendBroadcast(Intent("renmevio_device.connected"))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
            // Runs whatever the write status, so one failed write does not stall the queue.
            synchronized(this@FlareDevice) { writing = false }
            writeNext()
        }

        // Before API 33 the bytes arrive on the characteristic; the overload below receives them
        // as a parameter. Both parse the same way.
        @Deprecated("Before API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic) =
            handleAnswer(String(changed.value, Charsets.US_ASCII))

        override fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic, value: ByteArray) =
            handleAnswer(String(value, Charsets.US_ASCII))
    }
}
