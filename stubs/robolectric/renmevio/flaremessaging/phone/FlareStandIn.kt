// Stand-in for the Flare satellite messenger, a device that can't be had here: on Robolectric's
// Bluetooth shadows it advertises as "FLARE", accepts the app's GATT connection and answers each
// write from its own state (id, signal, battery, outgoing queue) in FlareDevice's wire format.
package renmevio.flaremessaging.phone

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Collections
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import renmevio.flaremessaging.messaging.FlareDevice

class FlareStandIn(val deviceId: String = "300434063391540", val queueCapacity: Int = 300) {
    var signal = 4
    var batteryMillivolts = 4200
    /** Every command the app wrote, in the order the device took them. */
    val written: MutableList<String> = Collections.synchronizedList(ArrayList())
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("F1:A2:E0:00:00:01")
    /** The outgoing queue: each queued message's seconds field and its size. */
    private val queue = LinkedHashMap<String, Int>()
    var link: BluetoothGatt? = null
        private set
    private var app: BluetoothGattCallback? = null
    private lateinit var characteristic: BluetoothGattCharacteristic
    private val main = Handler(Looper.getMainLooper())

    fun switchOn(context: Context) {
        shadowOf(device).setName("FLARE")
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val name = "FLARE".toByteArray()
        val advertisement = byteArrayOf((name.size + 1).toByte(), 0x09) + name
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0))
    }

    /** The Flare goes out of reach: a scan finds it no more. */
    fun leave(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowOf(adapter.bluetoothLeScanner), "scanResults").clear()
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(FlareDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristic = BluetoothGattCharacteristic(FlareDevice.CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(FlareDevice.NOTIFICATION_DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        val appCallback = shadow.gattCallback
        link = gatt
        app = appCallback
        // The device sees each write before the link acknowledges it, and answers a moment later.
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                appCallback.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                val command = String(written.value, Charsets.US_ASCII)
                this@FlareStandIn.written.add(command)
                main.post { answer(command) }
                appCallback.onCharacteristicWrite(gatt, written, status)
            }
        }
        main.post { shadow.notifyConnection(device.address) }
    }

    private fun room() = queueCapacity - queue.values.sum()

    private fun answer(command: String) {
        when {
            command == "20" -> notify("20=$deviceId")
            command == "11" -> notify("11=$signal")
            command == "30" -> notify("30=$batteryMillivolts")
            command == FlareDevice.CLEAR_QUEUE -> {
                queue.clear()
                notify("${FlareDevice.CLEAR_QUEUE}=${room()}")
            }
            command == "15" || command == "95" -> notify("$command=OK")
            command.startsWith("01=") -> {
                // A message that does not fit is dropped.
                if (command.length <= room()) queue[command.substring(3).substringBefore(",")] = command.length
                notify("01=${room()}")
            }
        }
    }

    /** The oldest queued message goes out by satellite; answers whether there was one. */
    fun sendQueued(): Boolean {
        val seconds = queue.keys.firstOrNull() ?: return false
        queue.remove(seconds)
        notify("${FlareDevice.MESSAGE_SENT}=$seconds,${room()}")
        return true
    }

    /** A satellite message from number arrives. */
    fun deliver(number: String, text: String) = main.post { notify("${FlareDevice.MESSAGE_RECEIVED}=$number,$text") }

    private fun notify(answer: String) {
        val gatt = link ?: return
        if (!shadowOf(gatt).isConnected) return
        val bytes = answer.toByteArray(Charsets.US_ASCII)
        app!!.onCharacteristicChanged(gatt, characteristic, bytes)
    }
}
