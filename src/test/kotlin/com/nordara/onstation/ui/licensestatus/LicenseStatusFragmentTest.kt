/*
 * Checks redeeming a licence code on the licence status screen. Each test seeds a licence with one
 * seat, signs a user in, opens the screen from the projects tab and submits a code through the
 * code dialog. It reads the outcome three ways: the toast shown on submit, the screen's primary
 * status text, and the profile and licence records scanned from DynamoDB.
 */
package com.nordara.onstation.ui.licensestatus

import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.LicenseAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.idle
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.seed
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseStatusFragmentTest {

    @Test
    fun aLicenceCodeTakesASeatAndLicensesTheUser() {
        val code = seedLicence(used = 0)
        val email = confirmedUser()
        val activity = openLicenceStatus(email)
        assertEquals(activity.getString(R.string.unlicensed), primaryText(activity))

        assertEquals("You are now a licensed OnStation user!", enterCode(activity, code))
        assertTrue(waitUntil { primaryText(activity) == activity.getString(R.string.licensed) })
        assertEquals("active", profileOf(email).licenseStatus)
        assertEquals(1, licenceOf(code).assignedQuantity)
    }

    @Test
    fun aFullOrUnknownCodeIsRefused() {
        val full = seedLicence(used = 1)
        val email = confirmedUser()
        val activity = openLicenceStatus(email)
        assertEquals("There are no more licenses available for this code", enterCode(activity, full))
        // The code comes from a different clock reading than the full licence seeded above, so it
        // matches no seeded licence code in this test.
        assertEquals("Invalid code - please check and try again", enterCode(activity, letters(System.nanoTime() + 7)))
        // The refused attempts leave the taken seat count at one.
        assertEquals(1, licenceOf(full).assignedQuantity)
        assertEquals(activity.getString(R.string.unlicensed), primaryText(activity))
    }

    /**
     * n % 10^12 is padded to 12 digits, each digit becomes a letter from A to J, and the result is
     * grouped in fours: 42 gives AAAA-AAAA-AAEC.
     */
    private fun letters(n: Long) = (n % 1_000_000_000_000).toString().padStart(12, '0').map { 'A' + (it - '0') }
        .joinToString("").chunked(4).joinToString("-")

    /** A licence record with one seat, [used] of it taken; returns its code. */
    private fun seedLicence(used: Int): String {
        val n = System.nanoTime()
        val code = letters(n)
        // The project code is the clock's last six digits; the licence has one seat, and used says
        // how many of them are taken, so 1 makes it full.
        seed("--project", "Licence $n", "--code", "${n % 1000000}", "--alignment", "A=51.5,-0.1;51.501,-0.1",
            "--licence-code", code, "--licence-seats", "1", "--licence-used", "$used")
        return code
    }

    private fun openLicenceStatus(email: String): MainActivity {
        val activity = signIn(email)
        // Lets the user's profile row appear before the screen is opened; the result of the wait
        // is not checked.
        waitUntil { profiles(email).isNotEmpty() }
        activity.findViewById<TextView>(R.id.license_status).performClick()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        check(waitUntil { nav.currentDestination?.id == R.id.fragment_license_status }) { "no licence screen" }
        idle()
        return activity
    }

    private fun enterCode(activity: MainActivity, code: String): String? {
        activity.findViewById<TextView>(R.id.license_button).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.enter_code_edit_text).setText(code)
        // Reset after the code is typed but before submit, so the text returned is this submit's
        // toast, or null if none appears in time.
        ShadowToast.reset()
        dialog.findViewById<TextView>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun primaryText(activity: MainActivity) =
        activity.findViewById<TextView>(R.id.license_status_primary_text).text.toString()

    private fun profiles(email: String) = AWSClient.instance.getMapper().scan(UserProfileAWS::class.java,
        DynamoDBScanExpression().withFilterExpression("email = :v").withExpressionAttributeValues(mapOf(":v" to AttributeValue().withS(email))))

    private fun profileOf(email: String) = profiles(email).first()

    private fun licenceOf(code: String) = AWSClient.instance.getMapper().scan(LicenseAWS::class.java,
        DynamoDBScanExpression().withFilterExpression("licenseCode = :v").withExpressionAttributeValues(mapOf(":v" to AttributeValue().withS(code)))).first()
}
