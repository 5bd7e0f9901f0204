/*
 * Drives the settings screen inside the real activity under Robolectric. From the activity that
 * signIn returns, the user-details link leads to the settings destination, where a new first name
 * is typed and saved. The result is then read back from three places: the navigation leaving
 * settings, the latest toast and the user details kept in TinyDB.
 */
package com.nordara.onstation.ui.settings

import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Test
    fun anEditedNameIsSavedToTheAccount() {
        val activity = signIn(confirmedUser())
        val nav = activity.findNavController(R.id.nav_host_fragment)
        activity.findViewById<TextView>(R.id.edit_user_details).performClick()
        assertTrue(waitUntil { nav.currentDestination?.id == R.id.fragment_settings })

        activity.findViewById<EditText>(R.id.first_name_edit_text).setText("Renamed")
        activity.findViewById<TextView>(R.id.update_profile).performClick()
        // Navigating away from settings is taken as the end of the save, so the toast and the
        // stored details are checked only after it.
        assertTrue(waitUntil { nav.currentDestination?.id != R.id.fragment_settings })
        assertEquals("Updated user details.", ShadowToast.getTextOfLatestToast())
        val details = TinyDB(RuntimeEnvironment.getApplication()).getString(activity.getString(R.string.logged_in_user_details))
        // The stored details are JSON text; passing them to assertTrue as the message prints the
        // whole string when the given_name pair is absent.
        assertTrue(details, details.contains("\"given_name\":\"Renamed\""))
    }
}
