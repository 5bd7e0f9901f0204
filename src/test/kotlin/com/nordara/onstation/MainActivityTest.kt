/*
 * Robolectric tests of MainActivity's first start through launchMainActivity. With no user signed
 * in, the sign-in destination shows with the bottom navigation hidden. Starting the app also
 * starts RegistrationIntentService, which the second test runs until it stops itself.
 */
package com.nordara.onstation

import android.view.View
import android.widget.Button
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun signedOutUserLandsOnTheSignInScreen() {
        val activity = launchMainActivity()

        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login).visibility)
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
    }

    @Test
    fun theStartRunsThePushRegistrationWithPlayServicesPresent() {
        launchMainActivity()
        val app = RuntimeEnvironment.getApplication()
        // Takes started services from the shadow's queue one at a time until the registration
        // service appears. first throws NoSuchElementException if the queue empties without one.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RegistrationIntentService::class.java.name }
        // It asks Play services for this install's token (a token it gets goes to sendRegistrationToServer) and stops.
        val service = Robolectric.buildService(RegistrationIntentService::class.java, started).create().startCommand(0, 1).get()
        // isStoppedBySelf turns true once the service calls stopSelf; waitUntil idles the main
        // looper for up to 20 seconds by default.
        assertTrue(waitUntil { shadowOf(service).isStoppedBySelf })
    }
}
