/*
 * Exercises the sign-up screen reached from the launch screen's register link. The first test
 * fills every field and registers, answers two dialogs, follows the verification link fetched from
 * a local message endpoint, then logs in and checks the cached profile. The second test flips the
 * password field between hidden and visible. The steps must run in this order because each dialog
 * and screen comes from answering the one before.
 */
package com.nordara.onstation.ui.signup

import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.idle
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.uniqueEmail
import com.nordara.onstation.waitUntil
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignupFragmentTest {

    @Test
    fun newUserSignsUpVerifiesByTheMailedLinkAndSignsIn() {
        val email = uniqueEmail("signup")
        val activity = launchMainActivity()
        activity.findViewById<TextView>(R.id.register).performClick()
        // idle lets the move to the sign-up form settle, so the fields below are there when looked
        // up.
        idle()
        // Each view id is paired with the text it receives; the phone is typed in a formatted
        // style that the last check expects in another form.
        mapOf(R.id.email_field to email, R.id.password_field to "Passw0rd!", R.id.first_name to "Ann",
            R.id.last_name to "Lee", R.id.organization to "Acme", R.id.job_title to "Surveyor",
            R.id.cell_phone to "(555) 123-4567").forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<Button>(R.id.register_account).performClick()
        idle()
        // The first dialog after registering is confirmed with its positive button; the wait below
        // then looks for the verification-sent dialog.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive_button).performClick()

        // While sign-up runs, the latest dialog may be null or still the earlier one, hence the
        // null-safe chain inside the polling wait.
        assertTrue(waitUntil {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.onstation_dialog_title)?.text?.toString() == "Email Verification Sent"
        })
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive_button).performClick()
        idle()
        // Dismissing that dialog must land on the Login destination, whose fields the rest of the
        // test fills in.
        assertEquals("Login", activity.findNavController(R.id.nav_host_fragment).currentDestination?.label)

        // The user opens the link of the verification "mail"; a used link is refused.
        val link = JsonParser.parseString(URL("http://127.0.0.1:9401/_standin/messages").readText()).asJsonArray
            .map { it.asJsonObject }.last { it["username"].asString == email }["link"].asString
        // The link comes from the newest message for this address, the last match in the list.
        // Reading it once verifies the account. A second read must fail: HttpURLConnection raises
        // IOException for an error status, which is how the refused reuse shows here.
        URL(link).readText()
        assertThrows(IOException::class.java) { URL(link).readText() }

        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("Passw0rd!")
        activity.findViewById<Button>(R.id.login).performClick()
        assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.label == "Projects" })
        val details = TinyDB(RuntimeEnvironment.getApplication()).getString(activity.getString(R.string.logged_in_user_details))
        // The phone typed as (555) 123-4567 must be stored as +15551234567, the digits only,
        // behind a +1 prefix.
        assertTrue(details, details.contains("\"phone_number\":\"+15551234567\""))
    }

    @Test
    fun showPasswordKeepsATextFieldAndHidingRestoresIt() {
        val activity = launchMainActivity()
        activity.findViewById<TextView>(R.id.register).performClick()
        idle()
        val password = activity.findViewById<EditText>(R.id.password_field)
        activity.findViewById<ImageView>(R.id.show_password).performClick()
        // Showing the password keeps TYPE_CLASS_TEXT and swaps the variation to visible-password;
        // the second click must bring back the password variation, not a plain text field.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        activity.findViewById<ImageView>(R.id.show_password).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
    }
}
