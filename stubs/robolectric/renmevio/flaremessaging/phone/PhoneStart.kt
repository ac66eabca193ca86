// The start: plays the phone on Robolectric. App starts, the manifest's launcher opens, and a
// first-time user goes through the walkthrough, the permission rationale and the request, then
// sees the main screen with the stand-in Flare connected. Prints what each screen shows.
package renmevio.flaremessaging.phone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun start() {
        Phone.print = { println(it) }
        Phone.setUp()
        // What the phone already holds: a contact and a text exchanged with them.
        val now = System.currentTimeMillis()
        Phone.addContact("Ana Silva", "+15555550123")
        Phone.addSms(1, "+15555550123", now - 3_600_000, "Are you at the trailhead?", 1)
        Phone.addSms(1, "+15555550123", now - 3_000_000, "Almost there", 2)
        Phone.startApp()
    }
}
