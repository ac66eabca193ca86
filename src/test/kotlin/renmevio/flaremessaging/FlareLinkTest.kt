/*
 * Robolectric tests for the Bluetooth link to the Flare, using the FlareStandIn reached through
 * Phone.flare. Each test calls Phone.setUp itself, because some need a different Flare: none at
 * all, or one with a small queue. Results are read from three places: the bluetoothButton text,
 * the resource ids of the status icons, and the Message rows stored with Sugar ORM. Timed
 * behaviour such as scans and polls is moved along with Phone.wait and Phone.settle.
 */
package renmevio.flaremessaging

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.orm.SugarRecord
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import renmevio.flaremessaging.messaging.BatteryLifeService
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.messaging.SignalStrengthService
import renmevio.flaremessaging.objects.Message
import renmevio.flaremessaging.phone.FlareStandIn
import renmevio.flaremessaging.phone.Phone
import renmevio.flaremessaging.utils.SendMessageUtil

/** Jobs 5 and 6: the link to the Flare, its polls, and the satellite messages it carries. */
@RunWith(RobolectricTestRunner::class)
class FlareLinkTest {
    /**
     * The button's text is the visible connection state, compared with the bluetooth_connected,
     * bluetooth_connecting and bluetooth_disconnected strings.
     */
    private fun status(main: Activity) = main.findViewById<TextView>(R.id.bluetoothButton).text.toString()
    /**
     * Robolectric's shadow records which resource id a drawable came from, so icons are checked by
     * id rather than by pixels.
     */
    private fun icon(main: Activity, id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Returns the snippets of stored messages with type 10. These tests read them as the link's
     * event log, holding entries such as "Flare connected".
     */
    private fun log() = SugarRecord.find(Message::class.java, "type = 10").map { it.snippet }

    @Test
    fun connectsShowsThePollsAndAsksBeforeDisconnecting() {
        Phone.setUp()
        val main = Phone.startApp().get()
        assertEquals(Phone.app.getString(R.string.bluetooth_connected), status(main))
        assertTrue(log().contains("Flare connected"))

        // Signal 2 is expected to select sat_strength_2, and 3100 mV to select battery_60. Each
        // poll's task is run once by hand instead of waiting for its timer.
        Phone.flare.signal = 2
        Phone.flare.batteryMillivolts = 3100
        Phone.service(SignalStrengthService::class.java).CheckSignalStrength().run()
        Phone.service(BatteryLifeService::class.java).CheckBatteryVoltage().run()
        Phone.settle()
        assertEquals(R.drawable.sat_strength_2, icon(main, R.id.signalStrengthIcon))
        assertEquals(R.drawable.battery_60, icon(main, R.id.batteryStatusIcon))

        main.findViewById<TextView>(R.id.bluetoothButton).performClick()
        // The positive button confirms the disconnect prompt. The later tap reconnects, and the
        // test presses no button for it.
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(FlareDevice.bluetoothAvailable())
        assertEquals(Phone.app.getString(R.string.bluetooth_disconnected), status(main))

        main.findViewById<TextView>(R.id.bluetoothButton).performClick()
        Phone.settle()
        assertEquals(Phone.app.getString(R.string.bluetooth_connected), status(main))
    }

    @Test
    fun aScanThatFindsNoFlareEndsDisconnected() {
        Phone.setUp(flare = null)
        val main = Phone.startApp().get()
        // Thirty-one seconds is just past a 30-second scan, after which "Flare Not Found" must be
        // in the log.
        Phone.wait(Duration.ofSeconds(31))
        assertTrue(log().contains("Flare Not Found"))
        assertEquals(Phone.app.getString(R.string.bluetooth_disconnected), status(main))
    }

    @Test
    fun aNewScanRunsItsFullPeriodAfterAnEarlierOneFoundTheFlare() {
        Phone.setUp()
        val main = Phone.startApp().get()
        main.findViewById<TextView>(R.id.bluetoothButton).performClick()
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        Phone.flare.leave(Phone.app)
        Phone.wait(Duration.ofSeconds(10))
        // This tap starts a fresh scan 10 seconds after the Flare left. The scan still shows
        // connecting 25 seconds in and has given up by 31 seconds, so its period counts from this
        // tap.
        main.findViewById<TextView>(R.id.bluetoothButton).performClick()
        // Past the first scan's 30 seconds, the new one still looks.
        Phone.wait(Duration.ofSeconds(25))
        assertEquals(Phone.app.getString(R.string.bluetooth_connecting), status(main))
        Phone.wait(Duration.ofSeconds(6))
        assertEquals(Phone.app.getString(R.string.bluetooth_disconnected), status(main))
    }

    @Test
    fun closedScreensAndStoppedPollsLetGoOfTheLink() {
        Phone.setUp()
        val main = Phone.startApp()
        main.pause().stop().destroy()
        Phone.flare.written.clear()
        Phone.app.sendBroadcast(Intent("renmevio_device.connected"))
        Phone.settle()
        // With the main screen destroyed, the connected broadcast must not produce a "20" write.
        assertFalse(Phone.flare.written.contains("20"))

        // java.util.Timer names its threads "Timer-" followed by a number, so counting them counts
        // the live timers. Destroying both poll services must remove exactly two: with 5 running,
        // 3 are expected.
        val timers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val running = timers()
        Phone.service(SignalStrengthService::class.java).onDestroy()
        Phone.service(BatteryLifeService::class.java).onDestroy()
        Phone.waitFor { timers() == running - 2 }
        assertEquals(running - 2, timers())
    }

    @Test
    fun anIncomingMessageIsStoredNotifiedAndListed() {
        Phone.setUp()
        Phone.addContact("Ana Silva", "+15555550123")
        val main = Phone.startApp().get()
        Phone.flare.deliver("+15555550123", "At camp, all fine, see you")
        // The test waits for the screen to show the text before it checks the stored row and the
        // notification.
        Phone.waitFor { Phone.screen(main).contains("At camp") }

        val stored = SugarRecord.find(Message::class.java, "address = ?", "+15555550123").single()
        assertEquals("At camp, all fine, see you", stored.snippet)
        // A read value of 0 means the message that just arrived is stored as unread.
        assertEquals(0, stored.read)
        val notification = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ana Silva", shadowOf(notification).contentTitle)
        assertTrue(Phone.screen(main).contains("Ana Silva (+15555550123) | At camp, all fine, see you"))
    }

    @Test
    fun aSatelliteMessageIsMarkedSentAndAFullQueueRefusesMore() {
        // With a queue capacity of 60, the queued text leaves no room for a second copy.
        // canAcceptMessage is expected to be false until sendQueued succeeds, then true.
        Phone.setUp(FlareStandIn(queueCapacity = 60))
        val main = Phone.startApp().get()
        assertEquals(SendMessageUtil.Companion.SendStatus.SUCCESS_VIA_BLUETOOTH,
            SendMessageUtil.send("+15555550123", "Ana", "On my way", main))
        Phone.settle()
        val text = Phone.flare.written.last { it.startsWith("01=") }
        // Queued records start with 01= and end with ",1,", the number, then the text. The SOS
        // tests match records the same way.
        assertTrue(text.endsWith(",1,+15555550123,On my way"))
        assertFalse(FlareDevice.canAcceptMessage(text))

        assertTrue(Phone.flare.sendQueued())
        Phone.settle()
        // Once the queued text has gone out, the stored row's sent field is expected to be 1.
        assertEquals(1, SugarRecord.find(Message::class.java, "snippet = ?", "On my way").single().sent)
        assertTrue(FlareDevice.canAcceptMessage(text))
    }
}
