/*
 * Covers confirming an account with an e-mailed code. The account is created directly through the
 * Cognito user pool rather than the sign-up screen, and the app is sent to the confirm-with-code
 * destination. A resend, a wrong code and the newest code are then tried in turn, each judged by
 * the toast it raises. lastCognitoCode is read before and after the resend to prove that a new
 * code was issued.
 */
package com.nordara.onstation.ui.signupconfirmation

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.nordara.onstation.R
import com.nordara.onstation.idle
import com.nordara.onstation.lastCognitoCode
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.uniqueEmail
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignupConfirmationFragmentTest {

    @Test
    fun theCodeIsResentAndConfirmsTheAccount() {
        val email = uniqueEmail("confirm")
        // signUp is the user pool's blocking call, so the handler runs before the next line;
        // onFailure rethrows, which fails the test at once when the account can't be made.
        AWSClient.instance.userPool.signUp(email, "Passw0rd!", CognitoUserAttributes().apply { addAttribute("email", email) }, null,
            object : SignUpHandler {
                override fun onSuccess(user: CognitoUser, result: SignUpResult) {}
                override fun onFailure(exception: Exception) = throw exception
            })
        // The code sent at sign-up, kept so the resend can be shown to have replaced it.
        val firstCode = lastCognitoCode(email)
        val activity = launchMainActivity()
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.fragment_signup_with_code)
        idle()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<Button>(R.id.confirm_this_email).performClick()
        idle()

        // ShadowToast.reset clears the previous toast, so the wait really waits for this click's
        // toast. The result of waitUntil is ignored: if no toast comes, the null returned fails
        // the calling assertEquals.
        fun toastAfter(click: Int): String? {
            ShadowToast.reset()
            activity.findViewById<TextView>(click).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Check your email for your new code.", toastAfter(R.id.resend_verification_code))
        assertNotEquals(firstCode, lastCognitoCode(email))
        // An all-zero code is expected to be refused with the error toast, which leaves the
        // account unconfirmed for the next step.
        activity.findViewById<EditText>(R.id.verification_code).setText("000000")
        assertEquals(activity.getString(R.string.error_verifying_user), toastAfter(R.id.verify_account))
        activity.findViewById<EditText>(R.id.verification_code).setText(lastCognitoCode(email))
        assertEquals(activity.getString(R.string.user_verified), toastAfter(R.id.verify_account))
        idle()
        // After the user_verified toast, the app is expected back on Login.
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }
}
