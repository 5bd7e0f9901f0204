/*
 * Checks under Robolectric that a stored signed-in flag alone does not skip login. Until the
 * one-time sign-out flag is also saved, a launch stays on Login and shows the app-update dialog.
 * Once that flag is saved, a fresh launch lands on Projects.
 */
package com.nordara.onstation.ui.login

import android.widget.TextView
import androidx.navigation.findNavController
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.launchMainActivity
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    @Test
    fun aStoredSignInCountsOnlyAfterTheOneTimeSignOut() {
        SharedPrefUtils.saveData(App.ctx, App.ctx.getString(R.string.logged_in), true)
        val before = launchMainActivity()
        assertEquals("Login", before.findNavController(R.id.nav_host_fragment).currentDestination?.label)
        assertEquals("One time sign in required for app update",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.onstation_dialog_title).text.toString())

        // Both launches read the same shared preferences, so the second launch sees the login flag
        // saved earlier as well as this sign-out flag.
        SharedPrefUtils.saveData(App.ctx, App.ctx.getString(R.string.has_done_one_time_signout), true)
        val after = launchMainActivity()
        assertEquals("Projects", after.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }
}
