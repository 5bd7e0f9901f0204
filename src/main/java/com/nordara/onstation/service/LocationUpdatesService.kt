/*
 * A caller binds, takes the service from LocalBinder, and calls requestLocationUpdates or
 * removeLocationUpdates. The Utils flag keeps the user's choice, and RUNNING says whether the
 * listener is registered right now. Fixes arrive on the main looper and pass through
 * onNewLocation. It writes each fix to the default preferences through TinyDB, so the last fix can
 * be read later, and notifies receivers in this process.
 */
package com.nordara.onstation.service

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.nordara.onstation.App
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.log

/**
 * Bound service that listens for location fixes while updates are requested. Each fix is stored
 * as "lat,lon" under LAST_LOCATION and sent as a local ACTION_BROADCAST with the Location in
 * EXTRA_LOCATION.
 */
class LocationUpdatesService : Service() {

    private val binder = LocalBinder()
    private var locationManager: LocationManager? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            onNewLocation(location)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * This works only for callers in the same process, since it hands back the service object
     * itself.
     */
    inner class LocalBinder : Binder() {
        val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    override fun onCreate() {
        super.onCreate()
        // Until this runs, locationManager is null and the update methods skip the
        // LocationManager.
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        // The user's choice is kept; only the listening stops with the service.
        locationManager?.removeUpdates(locationListener)
        // Cleared here so the flag stays correct however the service comes to an end.
        RUNNING = false
        super.onDestroy()
    }

    fun requestLocationUpdates() {
        log { "Requesting location updates" }
        // The choice is saved before registering and taken back only if registration throws
        // SecurityException.
        Utils.setRequestingLocationUpdates(this, true)
        val manager = locationManager ?: return
        // allProviders lists providers whether they are enabled or not, so a device with GPS
        // switched off still picks GPS.
        val provider = if (manager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        try {
            // With a minimum distance of 0, a fix can arrive every second even while the device
            // stands still.
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, 0f,
                locationListener, Looper.getMainLooper())
            RUNNING = true
        } catch (unlikely: SecurityException) {
            // Without the location permission nothing is listened to.
            Utils.setRequestingLocationUpdates(this, false)
            e { unlikely }
        }
    }

    fun removeLocationUpdates() {
        log { "Removing location updates" }
        locationManager?.removeUpdates(locationListener)
        RUNNING = false
        Utils.setRequestingLocationUpdates(this, false)
    }

    private fun onNewLocation(location: Location) {
        // Example: latitude 45.5 and longitude -73.6 are stored as "45.5,-73.6".
        TinyDB(App.ctx).putString(LAST_LOCATION, "${location.latitude},${location.longitude}")
        LocalBroadcastManager.getInstance(App.ctx)
            .sendBroadcast(Intent(ACTION_BROADCAST).putExtra(EXTRA_LOCATION, location))
    }

    companion object {
        private const val PACKAGE_NAME = "com.nordara.onstation.service"

        const val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.location"
        const val LAST_LOCATION = "last_location"

        private const val UPDATE_INTERVAL_IN_MILLISECONDS = 1000L

        /**
         * True while fixes are being listened for.
         */
        var RUNNING = false
    }
}
