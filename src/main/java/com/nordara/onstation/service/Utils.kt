/*
 * Kept in its own "location_updates" file, not the default preferences, so TinyDB.clear does not
 * reset it. It reads false until it is first set.
 */
package com.nordara.onstation.service

import android.content.Context

/**
 * Whether the user has location updates switched on, kept across restarts.
 */
object Utils {

    private const val PREFS_NAME = "location_updates"
    private const val KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates"

    fun requestingLocationUpdates(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)

    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        // apply saves in the background, and the next read in this process already sees the new
        // value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }
}
