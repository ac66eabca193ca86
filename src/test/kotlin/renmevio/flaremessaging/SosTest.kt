package renmevio.flaremessaging

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.JsonObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import renmevio.flaremessaging.phone.Phone
import renmevio.flaremessaging.utils.PreferenceHelper

/** Jobs 7 and 8: SOS mode on, with its location pings, and off again through GEOS. */
@RunWith(RobolectricTestRunner::class)
class SosTest {
    /**
     * This is a controller rather than the activity, so tests can pause and resume the main
     * screen.
     */
    private lateinit var main: ActivityController<Activity>
    private val switch get() = main.get().findViewById<SwitchCompat>(R.id.switch_show_protected)
    /**
     * The value is read from preferences on each access, so it shows the stored state
     * independently of the switch.
     */
    private val sosOn get() = PreferenceHelper.getBoolean("sos_mode_on", false)

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.server.registrations[Phone.flare.deviceId] = JsonObject()
        main = Phone.startApp()
        Phone.waitFor { switch.visibility == View.VISIBLE }
    }

    /**
     * The SOS confirmation text is checked before OK is pressed, so an unexpected dialog fails the
     * test instead of being accepted.
     */
    private fun turnOn() {
        switch.performClick()
        assertEquals(Phone.app.getString(R.string.msg_dialog_sos_mode), Phone.dialogText())
        Phone.press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * ShadowDialog.getShownDialogs lists every dialog shown so far, so this count is cumulative
     * over the test, not just the dialogs still showing.
     */
    private fun ended() = ShadowDialog.getShownDialogs().count {
        it.findViewById<TextView>(android.R.id.message)?.text == Phone.app.getString(R.string.sos_mode_ended_message)
    }

    /**
     * Matches records that start with 01= and contain ",1,number,". For example, a record ending
     * ",1,9999999995,47.6062,-122.3321,9" matches number "9999999995".
     */
    private fun written(number: String) = Phone.flare.written.filter { it.startsWith("01=") && it.contains(",1,$number,") }

    @Test
    fun sosOnSendsTheInitiationWithTheFixThenPingsEveryTenMinutes() {
        // The fix's three values appear in this order at the end of every record that carries it,
        // as the endsWith checks show.
        Phone.giveFix(47.6062, -122.3321, 9)
        turnOn()
        assertTrue(sosOn && switch.isChecked)
        val initiation = written(App.SOS_INITIATE).single()
        assertTrue(initiation.endsWith(",1,9999999990,47.6062,-122.3321,9"))
        // The queue is emptied first so that nothing waits ahead of it.
        val commands = Phone.flare.written.filter { it != "11" && it != "30" }
        // This is the write directly before the initiation, counted after "11" and "30" are set
        // aside.
        assertEquals("02", commands[commands.indexOf(initiation) - 1])

        main.pause().resume()
        Phone.settle()
        val notification = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).getNotification(911)
        assertEquals("SOS Mode is on", shadowOf(notification).contentText)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // No ping is written before ten minutes pass, and exactly one after.
        assertTrue(written("9999999997").isEmpty())
        Phone.wait(Duration.ofMinutes(10))
        assertTrue(written("9999999997").single().endsWith(",47.6062,-122.3321,9"))
    }

    @Test
    fun withoutAFixTheInitiationWaitsAndRetries() {
        turnOn()
        assertEquals("We were unable to get your location, we will try again automatically in 30 seconds",
            ShadowToast.getTextOfLatestToast())
        assertTrue(written(App.SOS_INITIATE).isEmpty())
        Phone.giveFix(47.6, -122.3, 5)
        Phone.wait(Duration.ofSeconds(3))
        // Three seconds after a fix becomes available, exactly one initiation has been written.
        assertEquals(1, written(App.SOS_INITIATE).size)
    }

    @Test
    fun sosOffIsRequestedOnceAndEndsWhenGeosAnswers() {
        Phone.giveFix(47.6062, -122.3321, 9)
        turnOn()
        main.pause().resume()
        Phone.settle()
        switch.performClick()
        assertTrue(Phone.dialogText().startsWith("Are you sure you want to turn off SOS Mode?"))
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        // The end request carries the same fix, yet sos_mode_on stays true while the request waits
        // for an answer.
        assertTrue(written(App.SOS_END_MESSAGE_ADDRESS).single().endsWith(",1,9999999995,47.6062,-122.3321,9"))
        assertTrue(sosOn)

        switch.performClick()
        // A second tap shows the already-requested message instead of the turn-off prompt.
        assertTrue(Phone.dialogText().startsWith("You have already requested to end SOS Mode."))

        Phone.flare.deliver(App.SOS_END_MESSAGE_ADDRESS, "SOS closed by GEOS")
        Phone.settle()
        assertFalse(sosOn || switch.isChecked)
        // Only one ended dialog is shown, since only the main screen is open here. With Settings
        // open too, the count is 2.
        assertEquals(1, ended())

        // The next ping finds SOS ended: the pings and their notification stop, until SOS is on again.
        val notifications = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.activeNotifications.count { it.id == 911 })
        Phone.wait(Duration.ofMinutes(10))
        assertEquals(0, notifications.activeNotifications.count { it.id == 911 })
        turnOn()
        main.pause().resume()
        Phone.settle()
        Phone.wait(Duration.ofMinutes(10))
        // There is one ping in total: the first ten minutes, with SOS ended, wrote none, and the
        // ten minutes after turning it on again wrote this one.
        assertEquals(1, written("9999999997").size)
    }

    @Test
    fun theSettingsSwitchAsksAfterTurningOnAndEachScreenTakesAChangeOnce() {
        Phone.giveFix(47.6062, -122.3321, 9)
        shadowOf(main.get()).clickMenuItem(R.id.action_settings)
        val settings = Phone.follow(main.get())
        settings.pause().resume()
        val settingsSwitch = settings.get().findViewById<SwitchCompat>(R.id.switch_show_protected)
        settingsSwitch.performClick()
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        // Turning SOS on from Settings goes through the same confirmation dialog as the main
        // screen.
        assertTrue(sosOn && settingsSwitch.isChecked)

        settingsSwitch.performClick()
        assertTrue(Phone.dialogText().startsWith("Are you sure you want to turn off SOS Mode?"))
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        Phone.flare.deliver(App.SOS_END_MESSAGE_ADDRESS, "SOS closed by GEOS")
        Phone.settle()
        // One for each open screen: Settings and, under it, the main screen.
        assertEquals(2, ended())
    }

    @Test
    fun withoutTheFlareSosAsksToConnectFirst() {
        Phone.giveFix(47.6, -122.3, 5)
        turnOn()
        Phone.flare.link!!.disconnect()
        Phone.settle()
        // With the link down, sos_mode_on stays true and the switch asks for a connection instead
        // of offering to turn SOS off.
        switch.performClick()
        assertEquals("Please connect to your Flare Device", Phone.dialogText())
        assertTrue(sosOn)
    }
}
