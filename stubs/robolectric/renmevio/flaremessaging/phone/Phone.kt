// Stand-in for the phone, with Robolectric as the host: sets up what a phone has (Bluetooth LE,
// GPS, the SMS and contacts providers, the network to the account server, the Flare nearby), runs
// the services the app starts, and acts as the user on the screens the app opens.
package renmevio.flaremessaging.phone

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import renmevio.flaremessaging.App
import renmevio.flaremessaging.R
import renmevio.flaremessaging.messaging.FlareDevice
import renmevio.flaremessaging.messaging.RenmevioBLEService

object Phone {
    val server: AccountServer by lazy {
        val context = RuntimeEnvironment.getApplication()
        AccountServer(context.getString(R.string.action_request_check_user),
            context.getString(R.string.action_request_register_user),
            context.getString(R.string.action_request_update_user))
    }
    lateinit var flare: FlareStandIn
    lateinit var app: Application
    private val services = HashMap<Class<*>, Service>()
    var print: (String) -> Unit = {}

    /** A phone with Bluetooth and GPS on, and flare nearby (none when null). */
    fun setUp(flare: FlareStandIn? = FlareStandIn()): Application {
        // The phone's VM, by which Retrofit hands its callbacks to the main thread as on a phone.
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("renmevio.account_server", server.url)
        server.registrations.clear()
        server.failWith = null
        app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        Robolectric.setupContentProvider(SmsProviderStandIn::class.java, "sms")
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)

        // The app's process starts afresh: nothing is left of an earlier run in this JVM.
        FlareDevice.mBluetoothGatt?.disconnect()
        RenmevioBLEService.mScanning = false
        App.registrationCheckedOnServer = false
        services.clear()

        this.flare = flare ?: FlareStandIn()
        flare?.switchOn(app)
        return app
    }

    fun grantAll() = shadowOf(app).grantPermissions(*app.packageManager
        .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

    fun addContact(name: String, number: String, photo: String? = null) {
        app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put("display_name", name)
            put("data1", number)
            put("photo_uri", photo)
        })
    }

    fun addSms(threadId: Long, address: String, date: Long, body: String, type: Int, read: Int = 1) {
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("thread_id", threadId)
            put("address", address)
            put("date", date)
            put("body", body)
            put("type", type)
            put("read", read)
        })
    }

    fun giveFix(latitude: Double, longitude: Double, satellites: Int) {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.time = System.currentTimeMillis()
        fix.extras = Bundle().apply { putInt("satellites", satellites) }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** Runs what is due on the main thread, the services started meanwhile, and background work. */
    fun settle(rounds: Int = 8) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until condition holds, as long as five seconds: for answers over the network. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) settle(1)
        settle()
    }

    /** Lets time pass on the main looper, as when the phone is left alone. */
    fun wait(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        settle()
    }

    private fun runStartedServices() {
        // A service that stopped itself is destroyed, and a later start makes a new one.
        services.values.removeIf { service -> shadowOf(service).isStoppedBySelf.also { if (it) service.onDestroy() } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.getOrPut(type) { Robolectric.buildService(type, intent).create().get() }
            service.onStartCommand(intent, 0, 1)
        }
    }

    /** The running instance of a service the app started. */
    fun <T : Service> service(type: Class<T>): T = type.cast(services[type])

    /** Opens the activity that from started last, as the phone does. */
    fun follow(from: Activity, show: Boolean = true): ActivityController<Activity> = open(nextStarted(from)!!, show)

    /** The next screen of the app's that was started, passing over the system's own. */
    fun nextStarted(from: Activity): Intent? {
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: return null
            if (intent.component != null) return intent
        }
    }

    fun open(intent: Intent, show: Boolean = true): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        settle()
        if (show) print(screen(controller.get()))
        return controller
    }

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    fun dialogText(): String = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        settle()
    }

    /**
     * Launches the app as a first-time user: the walkthrough to its end, OK on the rationale,
     * Allow on the permission request. Answers the main screen.
     */
    fun startApp(allow: Boolean = true): ActivityController<Activity> {
        val permission = launch()
        print("dialog: " + dialogText())
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(permission.get()).lastRequestedPermission!!
        if (allow) grantAll()
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        permission.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        settle()
        if (!allow) return permission
        return follow(permission.get())
    }

    /** Opens the launcher activity, and pages through the walkthrough if it shows. */
    fun launch(): ActivityController<Activity> {
        val permission = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        if (shadowOf(permission.get()).peekNextStartedActivity() != null) {
            permission.pause()
            walkThrough(follow(permission.get(), show = false).get())
            permission.resume()
            settle()
        }
        return permission
    }

    /** Pages through the walkthrough with its own buttons, to Done. */
    fun walkThrough(welcome: Activity) {
        val pager = (welcome.window.decorView as ViewGroup).find<ViewPager>()!!
        while (true) {
            val page = (welcome as FragmentActivity).supportFragmentManager.fragments.first { it.isResumed }
            print("[${welcome.javaClass.simpleName}] page ${pager.currentItem + 1}: " + texts(page.requireView()).joinToString(" | "))
            // The title page has its own button.
            val next = page.view?.findViewById(R.id.getStarted) ?: visibleButton(welcome, "Next") ?: break
            next.performClick()
            settle()
        }
        visibleButton(welcome, "Done")!!.performClick()
        settle()
    }

    private fun visibleButton(activity: Activity, text: String) =
        (activity.window.decorView as ViewGroup).all().firstOrNull { it is TextView && it.text == text && it.isShown }

    /** What the screen shows: its title and each visible text, in order. */
    fun screen(activity: Activity) =
        "[${activity.javaClass.simpleName}] " + texts(activity.window.decorView).joinToString(" | ")

    fun texts(view: View) = view.all().filter { it is TextView && it.isShown && it.text.isNotBlank() }
        .map { (it as TextView).text.toString() }

    private inline fun <reified T : View> ViewGroup.find(): T? = all().firstOrNull { it is T } as T?

    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
}
