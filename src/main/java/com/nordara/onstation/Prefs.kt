/*
 * One instance wraps the private "prefs" file. initialize keeps the file from the first context it
 * gets, and later calls do nothing.
 */
package com.nordara.onstation

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * App preferences that outlive a login. initialize must run before get.
 */
class Prefs private constructor(private val preferences: SharedPreferences) {

    /**
     * The chat client's id on this install: made once, then read back on every start.
     */
    fun uuid(): String {
        // The value is null only on the first run; after that the stored id comes back unchanged.
        var uuid = preferences.getString(KEY_UUID, null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            // apply writes to disk in the background but updates the in-memory copy at once, so
            // the next call reads this same id.
            preferences.edit().putString(KEY_UUID, uuid).apply()
        }
        return uuid
    }

    companion object {
        private const val NAME = "prefs"
        private const val KEY_UUID = "uuid"

        private var instance: Prefs? = null

        fun initialize(context: Context) {
            if (instance == null) {
                instance = Prefs(context.getSharedPreferences(NAME, Context.MODE_PRIVATE))
            }
        }

        /**
         * This throws NullPointerException if initialize has not yet run.
         */
        fun get(): Prefs = instance!!
    }
}
