/*
 * Robolectric tests for Settings, About and the developer options. setUp starts the app and keeps
 * its main activity in main, so every test begins from the main screen. Screens are reached
 * through the options menu or opened by intent. Preferences are looked up by key and tapped by
 * calling their click listeners directly. The hidden developer entry is toggled with bursts of
 * five clicks on the hidden_button menu item.
 */
package renmevio.flaremessaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.Preference
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import renmevio.flaremessaging.activities.AboutActivity
import renmevio.flaremessaging.activities.DeveloperActivity
import renmevio.flaremessaging.activities.RegistrationActivity
import renmevio.flaremessaging.activities.RenmevioWelcomeActivity
import renmevio.flaremessaging.activities.SettingsActivity
import renmevio.flaremessaging.messaging.DebugHelper
import renmevio.flaremessaging.phone.Phone
import renmevio.flaremessaging.utils.PreferenceHelper

/** Jobs 11, 12 and 13: Settings, About and the developer options. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var main: Activity

    @Before
    fun setUp() {
        Phone.setUp()
        main = Phone.startApp().get()
    }

    private fun openSettings(): SettingsActivity {
        // Phone.follow is expected to return the controller of the screen this menu click started.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        return Phone.follow(main).get() as SettingsActivity
    }

    /**
     * The listener is a platform type here, so a preference without one would throw a
     * NullPointerException instead of being skipped.
     */
    private fun tap(entry: Preference) = entry.onPreferenceClickListener.onPreferenceClick(entry)

    /**
     * Returns the class name of the next started activity. The !! make a missing start fail with a
     * NullPointerException.
     */
    private fun opened(from: Activity) = Phone.nextStarted(from)!!.component!!.className

    /**
     * One call of five clicks toggles the entry once: the first call shows it and a second call
     * hides it again.
     */
    private fun tapHidden(settings: Activity) = repeat(5) { shadowOf(settings).clickMenuItem(R.id.hidden_button) }

    @Test
    fun settingsEntriesResetOpenAndShowTheHiddenOnes() {
        val settings = openSettings()
        // Only the app itself can hand these screens a device id.
        val idReceivers = shadowOf(Phone.app).registeredReceivers.filter { it.intentFilter.hasAction(AboutActivity.deviceIdIntent) }
        // Every receiver for the device-id action must carry RECEIVER_NOT_EXPORTED, tested as a
        // bit in its flags, and at least three must exist.
        assertTrue(idReceivers.size >= 3 && idReceivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        assertNull(settings.findPreference("send_message_preference"))
        assertNull(settings.findPreference("developer_options"))
        val registration = settings.findPreference("Registration")
        assertEquals(Phone.app.getString(R.string.title_setting_register), registration.title)

        Phone.flare.written.clear()
        tap(settings.findPreference("reset_flare"))
        Phone.settle()
        // Writes of "11" and "30" are left out of the comparison, so the reset must write exactly
        // "15" and then "95".
        assertEquals(listOf("15", "95"), Phone.flare.written.filter { it != "11" && it != "30" })

        tap(settings.findPreference("about_renmevio"))
        assertEquals(AboutActivity::class.java.name, opened(settings))
        tap(settings.findPreference("show_how_to"))
        assertEquals(RenmevioWelcomeActivity::class.java.name, opened(settings))
        tap(registration)
        val form = Phone.nextStarted(settings)!!
        assertEquals(RegistrationActivity::class.java.name, form.component!!.className)
        // Using -1 as the default tells a missing extra apart from the expected 0.
        assertEquals(0, form.getIntExtra(SettingsActivity.MODE_REGISTER, -1))

        tapHidden(settings)
        assertNotNull(settings.findPreference("developer_options"))
        tapHidden(settings)
        assertNull(settings.findPreference("developer_options"))
    }

    @Test
    fun aboutShowsTheDeviceIdVersionRegionAndLinks() {
        val about = Phone.open(Intent(main, AboutActivity::class.java)).get()
        val deviceId = about.findViewById<TextView>(R.id.deviceIMEI)
        assertEquals("Device ID: ${Phone.flare.deviceId}", deviceId.text.toString())
        assertEquals("Version: 1.6.1 (73)", about.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("Region: US", about.findViewById<TextView>(R.id.deviceRegion).text.toString())

        about.findViewById<Button>(R.id.registerForSOS).performClick()
        assertEquals(Phone.app.getString(R.string.sos_website), shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<Button>(R.id.manageSubscription).performClick()
        val link = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Phone.app.getString(R.string.manage_subscription_website), link.dataString)

        // Once the link drops, a newly opened About screen names the last connected device instead
        // of a current one.
        Phone.flare.link!!.disconnect()
        Phone.settle()
        val offline = Phone.open(Intent(main, AboutActivity::class.java)).get()
        assertEquals("No device connected\nLast connected to: ${Phone.flare.deviceId}",
            offline.findViewById<TextView>(R.id.deviceIMEI).text.toString())
    }

    @Test
    fun developerModePersistsAndTheLogListsWhatDebugHelperStored() {
        val settings = openSettings()
        tapHidden(settings)
        tap(settings.findPreference("developer_options"))
        val developer = Phone.follow(settings).get() as DeveloperActivity
        // Turning the switch on must store developer_mode_enabled as true immediately.
        developer.findViewById<SwitchCompat>(R.id.developerModeSwitch).performClick()
        assertEquals(true, PreferenceHelper.getBoolean("developer_mode_enabled", false))

        DebugHelper.saveMessage(Phone.app, "Newest line")
        Phone.settle()
        val log = developer.findViewById<ListView>(R.id.debugLog)
        // The newest saved line sits at position 0, and earlier entries such as "Flare connected"
        // come further down.
        assertEquals("Newest line", log.getItemAtPosition(0))
        assertEquals(true, (0 until log.count).any { log.getItemAtPosition(it) == "Flare connected" })

        // Hidden again, the entry stays while developer mode is on.
        tapHidden(settings)
        // A new Settings screen is opened, so the entry's presence comes from the stored developer
        // mode and not from the hidden toggle.
        assertNotNull(openSettings().findPreference("developer_options"))
    }
}
