package renmevio.flaremessaging.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The phone's last fix, from GPS first, then the network. canGetLocation is false without one.
 */
class GPSTracker(context: Context) {
    var location: Location? = null
    val canGetLocation: Boolean
    val numSats: Int

    init {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider)
                }
            }
        } catch (e: SecurityException) {
            // No location permission: no fix.
        }
        canGetLocation = location != null
        numSats = location?.extras?.getInt("satellites") ?: 0
    }
}
