package com.nordara.onstation

import android.view.View
import android.widget.Button
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun signedOutUserLandsOnTheSignInScreen() {
        val activity = launchMainActivity()

        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login).visibility)
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
    }
}
