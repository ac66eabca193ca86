/*
 * Robolectric tests of the first launch, driven through the Phone helpers, that check where each
 * permission answer leads. Each test starts from Phone.setUp. It then opens activities, presses
 * dialog buttons by their DialogInterface constants, and reads the next started intent to see
 * which screen followed. A grant is expected to reach MainActivity. A denial, or a cancel on the
 * rationale, is expected to end at the dialog showing the permission_message string.
 */
package renmevio.flaremessaging

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import renmevio.flaremessaging.activities.MainActivity
import renmevio.flaremessaging.phone.Phone

/** Job 1: the walkthrough once, then the rationale and the request, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    private val exitMessage get() = Phone.app.getString(R.string.permission_message)

    @Before
    fun setUp() {
        Phone.setUp()
    }

    @Test
    fun walkthroughShowsOnceAndAGrantOpensTheMainScreen() {
        assertTrue(Phone.startApp().get() is MainActivity)

        // Launching again with the launcher's intent must go straight to MainActivity. The null
        // check below passes when there is no dialog or when it is not showing, so the walkthrough
        // must not appear a second time.
        val again = Phone.open(Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!)
        assertEquals(MainActivity::class.java.name, Phone.nextStarted(again.get())!!.component!!.className)
        assertNull(Phone.dialog()?.takeIf { it.isShowing })
    }

    @Test
    fun belowApi31OnlyThePermissionsThatExistThereAreAsked() {
        // SDK_INT is a static field, so this makes the app see Android 11 (R, API 30). The request
        // is then expected to list exactly these three permissions, in this order.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val permission = Phone.launch()
            Phone.press(DialogInterface.BUTTON_POSITIVE)
            val request = shadowOf(permission.get()).lastRequestedPermission!!
            assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE), request.requestedPermissions.toList())
            shadowOf(Phone.app).grantPermissions(*request.requestedPermissions)
            permission.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(3) { PackageManager.PERMISSION_GRANTED })
            assertEquals(MainActivity::class.java.name, Phone.nextStarted(permission.get())!!.component!!.className)
        } finally {
            // This runs in finally so that a failed assertion still resets the shared static field
            // before the next test.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun aDenialLeadsToTheExitDialog() {
        val permission = Phone.startApp(allow = false)
        assertEquals(exitMessage, Phone.dialogText())
        Phone.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(permission.get().isFinishing)
    }

    @Test
    fun cancelOnTheRationaleLeadsToTheExitDialog() {
        val permission = Phone.launch()
        Phone.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(exitMessage, Phone.dialogText())
        // Null means the cancel ended the flow before any runtime permission request was made.
        assertNull(shadowOf(permission.get()).lastRequestedPermission)
    }
}
