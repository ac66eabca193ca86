/*
 * Robolectric tests for two things: asking the account server whether the connected Flare is
 * registered, and the registration form. Phone.server.registrations maps the Flare's deviceId to
 * the user's fields as JSON. Tests register a device by adding an entry and check a submitted form
 * by reading that entry back. The app is expected to store the serial it last checked under
 * last_imei_checked, and the tests replace that value when they need the check to run again.
 */
package renmevio.flaremessaging

import android.app.Activity
import android.preference.PreferenceActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import renmevio.flaremessaging.activities.RegistrationActivity
import renmevio.flaremessaging.activities.RegistrationInfoActivity
import renmevio.flaremessaging.activities.SettingsActivity
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.phone.Phone
import renmevio.flaremessaging.utils.PreferenceHelper

/** Jobs 9 and 10: the registration check with the account server, and the registration form. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val serial get() = Phone.flare.deviceId
    private val users get() = Phone.server.registrations

    @Before
    fun setUp() {
        Phone.setUp()
    }

    private fun register(firstName: String) {
        // Replaces any entry for this serial with an email, a first name and a last name. The
        // first name varies so the settings test can see its value prefilled.
        users[serial] = JsonObject().apply {
            addProperty("email", "ana@example.com")
            addProperty("first_name", firstName)
            addProperty("last_name", "Silva")
        }
    }

    /**
     * Tests wait for this switch to become visible as the sign that the check answered
     * "registered".
     */
    private fun sosSwitch(activity: Activity) = activity.findViewById<SwitchCompat>(R.id.switch_show_protected)

    private fun fill(form: Activity, vararg values: Pair<Int, String>) {
        // Pairs are applied in order, so a later pair for the same field wins. For example,
        // requiredFields followed by lastName to " " leaves lastName as a single space.
        for ((id, value) in values) form.findViewById<EditText>(id).setText(value)
    }

    private fun submit(form: Activity) {
        form.findViewById<Button>(R.id.buttonSubmit).performClick()
        // A successful submit finishes the form and a server failure shows a toast, so the wait
        // ends on either outcome.
        Phone.waitFor { form.isFinishing || ShadowToast.getLatestToast() != null }
    }

    /**
     * Seven fields the tests treat as enough for a successful submit. Tests append overriding
     * pairs after them.
     */
    private val requiredFields = arrayOf(R.id.emailAddress to "ana@example.com", R.id.firstName to "Ana",
        R.id.lastName to "Silva", R.id.country to "US", R.id.mainPhoneNumber to "+15555550123",
        R.id.emergencyContactName1 to "Rui Silva", R.id.emergencyContactPhone1 to "+15555550144")

    @Test
    fun aRegisteredDeviceShowsTheSosSwitchAndIsNotAskedAgain() {
        register("Ana")
        val main = Phone.startApp().get()
        Phone.waitFor { sosSwitch(main).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, sosSwitch(main).visibility)
        assertEquals(serial, PreferenceHelper.getString("last_imei_checked", ""))

        // Asking again would find it unknown now and open the explanation.
        users.clear()
        // This is the same write the check started from. Because the serial is already stored in
        // last_imei_checked, no activity may start, even though the server no longer knows the
        // device.
        FlareDevice.writeCharacteristic(main, "20")
        Phone.settle()
        assertNull(Phone.nextStarted(main))
    }

    @Test
    fun anUnknownDeviceIsExplainedOnceThenRegistersByTheForm() {
        val main = Phone.startApp()
        Phone.waitFor { shadowOf(main.get()).peekNextStartedActivity() != null }
        // For the first unknown device, the info screen opens first, and its register button leads
        // on to the form.
        val info = Phone.follow(main.get()).get() as RegistrationInfoActivity
        info.findViewById<Button>(R.id.buttonRegister).performClick()
        val form = Phone.follow(info).get() as RegistrationActivity

        fill(form, *requiredFields)
        submit(form)
        assertTrue(form.isFinishing)
        assertEquals("Ana", users[serial]!!.get("first_name").asString)

        // Back on the main screen the check is asked again, and now answers OK.
        main.pause().resume()
        Phone.waitFor { sosSwitch(main.get()).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, sosSwitch(main.get()).visibility)

        // An unknown device later goes to the form directly.
        users.clear()
        // Replacing the stored serial makes the next write check again. This time the form is
        // expected to open directly, skipping the info screen.
        PreferenceHelper.setString("last_imei_checked", "")
        FlareDevice.writeCharacteristic(main.get(), "20")
        Phone.waitFor { shadowOf(main.get()).peekNextStartedActivity() != null }
        assertEquals(RegistrationActivity::class.java.name, Phone.nextStarted(main.get())!!.component!!.className)
    }

    @Test
    fun settingsUpdatesTheStoredInformation() {
        register("Ana")
        val main = Phone.startApp().get()
        val settings = Phone.open(android.content.Intent(main, SettingsActivity::class.java)).get() as PreferenceActivity
        @Suppress("DEPRECATION")
        val entry = settings.findPreference("Registration")
        // Once the check finds the device registered, the entry's title switches to the
        // user-information title. SettingsTest sees the register title without a registration.
        Phone.waitFor { entry.title == Phone.app.getString(R.string.title_setting_user_information) }
        assertEquals(Phone.app.getString(R.string.title_setting_user_information), entry.title)

        entry.onPreferenceClickListener.onPreferenceClick(entry)
        val form = Phone.follow(settings).get() as RegistrationActivity
        // The form opens with the server's stored first name already filled in.
        assertEquals("Ana", form.findViewById<EditText>(R.id.firstName).text.toString())
        fill(form, *requiredFields, R.id.firstName to "Anabela")
        submit(form)
        assertEquals("Anabela", users[serial]!!.get("first_name").asString)
    }

    @Test
    fun theFormRefusesMissingFieldsAndBadEmailsAndReportsAServerFailure() {
        Phone.startApp()
        val intent = android.content.Intent(Phone.app, RegistrationActivity::class.java).putExtra("imei", serial)
        val form = Phone.open(intent).get()

        // A blank last name is refused as a required field, and "ana@" as an invalid email.
        // Neither submit stores a registration.
        fill(form, *requiredFields, R.id.lastName to " ")
        submit(form)
        assertEquals(Phone.app.getString(R.string.error_required_field), form.findViewById<EditText>(R.id.lastName).error)
        fill(form, *requiredFields, R.id.emailAddress to "ana@")
        submit(form)
        assertEquals(Phone.app.getString(R.string.error_invalid_email), form.findViewById<EditText>(R.id.emailAddress).error)
        assertTrue(users.isEmpty())

        // A server reply of 500 is expected to show the error_messaging_api toast, keep the form
        // open and store nothing.
        Phone.server.failWith = 500
        fill(form, *requiredFields)
        submit(form)
        assertEquals(Phone.app.getString(R.string.error_messaging_api), ShadowToast.getTextOfLatestToast())
        assertTrue(!form.isFinishing && users.isEmpty())
    }
}
