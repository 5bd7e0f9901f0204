/*
 * Drives the sign-in screen of the main activity under Robolectric and checks what a sign-in
 * leaves behind. It looks at the TinyDB entries for the user, the destination reached, the toasts
 * on refusal, and the profile row carrying this install's FCM token. The device-count tests first
 * sign the same user in directly through the Cognito user pool with signInThroughThePool, which
 * sets whether the app's own sign-in is a new device that day. Dialog texts are read by walking
 * each dialog's views with textOf.
 */
package com.nordara.onstation.ui.login

import android.app.Dialog
import android.content.DialogInterface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoDeviceHelper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.firebase.messaging.FirebaseMessaging
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.idle
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.service.playServicesOffline
import com.nordara.onstation.signIn
import com.nordara.onstation.uniqueEmail
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {

    @Test
    fun confirmedUserSignsInAndSeesProjects() {
        val email = confirmedUser()
        val activity = signIn(email)
        assertEquals(email, TinyDB(RuntimeEnvironment.getApplication()).getString(activity.getString(R.string.logged_in_user)))
        assertEquals("Projects", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }

    @Test
    fun wrongPasswordAndUnknownUserAreRefused() {
        val email = confirmedUser()
        val activity = launchMainActivity()
        fun attempt(user: String, password: String): String? {
            // Reset so the toast returned comes from this attempt, not from the one before.
            ShadowToast.reset()
            activity.findViewById<EditText>(R.id.email).setText(user)
            activity.findViewById<EditText>(R.id.password).setText(password)
            activity.findViewById<Button>(R.id.login).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        // A wrong password and an unknown email get different messages, and neither leaves the
        // Login screen.
        assertEquals("Invalid password.", attempt(email, "Wrong0pass!"))
        assertEquals("Invalid email.", attempt(uniqueEmail("nobody"), "Passw0rd!"))
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }

    @Test
    fun showPasswordUnmasksAndMasksAgain() {
        val activity = launchMainActivity()
        val password = activity.findViewById<EditText>(R.id.password)
        val eye = activity.findViewById<ImageView>(R.id.show_password)
        // The first tap unmasks the field: the input class becomes plain text and the
        // transformation is no longer the shared password one.
        eye.performClick()
        assertNotSame(PasswordTransformationMethod.getInstance(), password.transformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT, password.inputType and InputType.TYPE_MASK_CLASS)
        eye.performClick()
        // The second tap restores the shared PasswordTransformationMethod instance and exactly the
        // text-password input type.
        assertSame(PasswordTransformationMethod.getInstance(), password.transformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
    }

    @Test
    fun aSignInAnsweredAfterTheScreenWasRotatedAwayIsStillStored() {
        val email = confirmedUser()
        val activity = launchMainActivity()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("Passw0rd!")
        activity.findViewById<Button>(R.id.login).performClick()
        // The phone is turned before Cognito answers, so the answer finds the old screen gone.
        activity.recreate()
        val tinyDb = TinyDB(RuntimeEnvironment.getApplication())
        // Waits for the details entry, then lets queued work run before the user entry is
        // compared.
        assertTrue(waitUntil { tinyDb.getString(activity.getString(R.string.logged_in_user_details)).isNotEmpty() })
        idle(2)
        assertEquals(email, tinyDb.getString(activity.getString(R.string.logged_in_user)))
    }

    @Test
    fun signingInTwiceOnOneScreenCountsTodaysDevicesOnce() {
        val email = confirmedUser()
        // An earlier sign-in from this same device, so the device already counts for today.
        signInThroughThePool(email, newDevice = false)
        val activity = launchMainActivity()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("Passw0rd!")
        // A quick second tap, before the Signing in dialog covers the button.
        repeat(2) { activity.findViewById<Button>(R.id.login).performClick() }
        assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.label == "Projects" })
        idle(2)
        // getShownDialogs keeps every dialog shown during the test, so a warning that has since
        // closed would still be found.
        assertTrue(ShadowDialog.getShownDialogs().none { "Device Warning" in textOf(it) })
    }

    @Test
    fun signInStoresTheUserProfileForPushes() {
        val email = confirmedUser()
        signIn(email)
        val byEmail = DynamoDBScanExpression().withFilterExpression("email = :email")
            .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(email)))
        // This install's FCM token, which pushes to the user are sent to.
        val token = FirebaseMessaging.getInstance().token
        // The token task must both finish and succeed, or the test fails here.
        assertTrue(waitUntil { token.isComplete } && token.isSuccessful)
        // singleOrNull also requires exactly one profile row for the email.
        assertTrue(waitUntil { AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).singleOrNull()?.deviceToken == token.result })
    }

    @Test
    fun aNewUserSignedInWhilePlayServicesAreOfflineGetsAProfileWithoutAToken() {
        val email = confirmedUser()
        // The token is fetched and then deleted, so with Play services offline the app has no
        // token to give.
        FirebaseMessaging.getInstance().token.let { check(waitUntil { it.isComplete }) }
        FirebaseMessaging.getInstance().deleteToken().let { check(waitUntil { it.isComplete }) }
        playServicesOffline = true
        // try/finally makes Play services reachable again even when an assertion fails.
        try {
            val activity = signIn(email)
            val byEmail = DynamoDBScanExpression().withFilterExpression("email = :email")
                .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(email)))
            // A null token and an empty one both count as no token.
            assertTrue(waitUntil { AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).singleOrNull()?.let { it.deviceToken.isNullOrEmpty() } == true })
            assertEquals("Projects", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
        } finally {
            playServicesOffline = false
        }
    }

    @Test
    fun aThirdDeviceTodayLocksTheAccount() {
        val email = confirmedUser()
        // Two sign-ins, each as a device the pool has not seen, so the app's sign-in below is the
        // third device that day.
        repeat(2) { signInThroughThePool(email) }
        val activity = launchMainActivity()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("Passw0rd!")
        activity.findViewById<Button>(R.id.login).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.let { "Account Locked" in textOf(it) } == true })
        // The condition is never true, so this only lets time pass before the OK button is tapped.
        waitUntil(3) { false }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(3) { false }
        // After OK on the lock notice, the screen is still Login.
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)
    }

    /** A sign-in of [email] through the user pool, from a device this app has not seen if [newDevice], else from this one. */
    private fun signInThroughThePool(email: String, newDevice: Boolean = true) {
        val pool = AWSClient.instance.userPool
        val app = RuntimeEnvironment.getApplication()
        // Clearing the cached device makes the pool treat this sign-in as one from a new device.
        if (newDevice) CognitoDeviceHelper.clearCachedDevice(email, pool.userPoolId, app)
        // getSession signs in on the calling thread, so the handler has run by the time it
        // returns, and onFailure's throw fails the test.
        pool.getUser(email).getSession(object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {}
            override fun getAuthenticationDetails(continuation: AuthenticationContinuation, userId: String?) {
                // Answers the password request; no MFA code or challenge is expected, so those
                // callbacks do nothing.
                continuation.setAuthenticationDetails(AuthenticationDetails(email, "Passw0rd!", null))
                continuation.continueTask()
            }
            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {}
            override fun authenticationChallenge(continuation: ChallengeContinuation?) {}
            override fun onFailure(exception: Exception) = throw exception
        })
        // Signs out so the app's own sign-in starts without this session.
        pool.getUser(email).signOut()
        // Cleared again so the next sign-in, the app's included, is not taken for the device just
        // used.
        if (newDevice) CognitoDeviceHelper.clearCachedDevice(email, pool.userPoolId, app)
    }

    /**
     * Collects every TextView's text in the dialog depth-first, button labels included, joined by
     * newlines; a dialog without a window gives an empty string.
     */
    private fun textOf(dialog: Dialog): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog.window?.decorView?.let { walk(it) }
        return texts.joinToString("\n")
    }
}
