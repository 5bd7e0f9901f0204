package com.nordara.onstation.ui.login

import androidx.navigation.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {

    @Test
    fun confirmedUserSignsInAndSeesProjects() {
        val email = confirmedUser()
        val activity = signIn(email)
        assertEquals(email, TinyDB(RuntimeEnvironment.getApplication()).getString(activity.getString(R.string.logged_in_user)))
        assertEquals("Projects", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }
}
