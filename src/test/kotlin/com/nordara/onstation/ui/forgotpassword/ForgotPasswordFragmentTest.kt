package com.nordara.onstation.ui.forgotpassword

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.idle
import com.nordara.onstation.lastCognitoCode
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordFragmentTest {

    @Test
    fun aMailedCodeSetsANewPassword() {
        val email = confirmedUser()
        val activity = launchMainActivity()
        activity.findViewById<TextView>(R.id.lost_password).performClick()
        idle()
        activity.findViewById<EditText>(R.id.email_field).setText(email)
        activity.findViewById<Button>(R.id.forgot_password_button).performClick()
        // The request finishes in the background, so the dialog counts only once its button is
        // shown.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.first_vertical_button)?.isShown == true })
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.first_vertical_button).performClick()
        idle()

        activity.findViewById<EditText>(R.id.new_password).setText("N3wPassw0rd!")
        activity.findViewById<EditText>(R.id.confirm_new_password).setText("N3wPassw0rd!")
        // lastCognitoCode returns the newest code: here the reset code, not the sign-up code that
        // confirmedUser used.
        activity.findViewById<EditText>(R.id.verification_code).setText(lastCognitoCode(email))
        // Cleared so the toast read below can only come from this click.
        ShadowToast.reset()
        activity.findViewById<Button>(R.id.forgot_password_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.password_successfully_reset), ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)

        signIn(email, "N3wPassw0rd!")
    }

    @Test
    fun leavingBeforeTheCodeIsSentKeepsTheAppRunning() {
        val email = confirmedUser()
        // Kept to tell the reset code apart from the sign-up code once the reset code arrives.
        val signUpCode = lastCognitoCode(email)
        val activity = launchMainActivity()
        fun askForACode() {
            activity.findViewById<TextView>(R.id.lost_password).performClick()
            idle()
            activity.findViewById<EditText>(R.id.email_field).setText(email)
            activity.findViewById<Button>(R.id.forgot_password_button).performClick()
        }
        askForACode()
        activity.onBackPressed()
        idle()
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
        // The code is mailed while the user is back on the sign-in screen; then they ask again.
        assertTrue(waitUntil { lastCognitoCode(email) != signUpCode })
        askForACode()
        // The dialog of the second request, shown on the screen reopened after the back press.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.first_vertical_button)?.isShown == true })
    }
}
