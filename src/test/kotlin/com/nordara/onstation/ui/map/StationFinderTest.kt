/*
 * Checks that the map's station readout follows simulated GPS fixes while On Site is on. fix() is
 * the shared way tests supply a location: it pushes a GPS-provider Location with 3 m accuracy, 100
 * m altitude and the current wall-clock time through the shadow LocationManager, then idles. The
 * test reads the map fragment's private lastUpdate and waits until it is 500 ms old before it
 * toggles On Site and sends the second fix.
 */
package com.nordara.onstation.ui.map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.nordara.onstation.R
import com.nordara.onstation.idle
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A GPS fix as the device's location manager gives it to the app's LocationUpdatesService. */
fun fix(latitude: Double, longitude: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 3f; altitude = 100.0
        time = System.currentTimeMillis()
    })
    // Two idle rounds give the simulated fix time to pass through the location service to the
    // screens before the caller asserts.
    idle(2)
}

// A common phone's screen: on Robolectric's 320x470dp default the lists and the map show less than on a phone.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class StationFinderTest {

    @Test
    fun stationFollowsTheUsersLocationOnSite() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = openMapOfNewProject()
        // On Site starts tracking; Center snaps the map to the user.
        tapIcon(activity.findViewById(R.id.on_off_site))
        fix(40.0005, -75.0001)
        // The finder takes a new reading at most every 500 ms of wall-clock time; a user taps Center later than that.
        val lastUpdate = MapFragment::class.java.getDeclaredField("lastUpdate").apply { isAccessible = true }
        // The map fragment is looked up afresh on each poll, and its lastUpdate must be at least
        // 500 ms behind wall-clock time before the test goes on.
        waitUntil { System.currentTimeMillis() - lastUpdate.getLong(mapFragment(activity)) >= 500 }
        tapIcon(activity.findViewById(R.id.on_off_site))
        fix(40.0005, -75.0001)
        // More idling lets the map finish moving to the second fix before it is checked.
        idle(2)
        // 0.0005 degrees north of the start is about 182 ft, a few feet west (left) of the line.
        assertTrue(text(activity, R.id.station), text(activity, R.id.station).matches(Regex("1\\+8[1-3] [0-9]+L")))
        // mapCenter().y is the latitude, which must match the fix to within 0.0001°.
        assertEquals(40.0005, mapCenter().y, 0.0001)
    }
}
