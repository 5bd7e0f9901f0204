/*
 * Walks a user through the trial licence. A licensed project is seeded, and a new user downloads
 * it by its code, which must put the profile into trial and enable the project. The tests then
 * move the trial start stored in DynamoDB backwards by saving the profile, and relaunch the
 * activity. They check the day-count alerts, the expiry dialog with its revoked status and
 * disabled project, and the licence status screen. The activity field is set by the setup helper,
 * and later taps go through it.
 */
package com.nordara.onstation.utils

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.idle
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.seed
import com.nordara.onstation.signIn
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.waitUntil
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrialLicenseTest {

    /**
     * Scans the whole profile table for the e-mail; single throws unless exactly one profile
     * matches, so a duplicate or missing profile fails the test.
     */
    private fun profileOf(email: String): UserProfileAWS = AWSClient.instance.getMapper().scan(UserProfileAWS::class.java,
        DynamoDBScanExpression().withFilterExpression("email = :v")
            .withExpressionAttributeValues(mapOf(":v" to AttributeValue().withS(email)))).single()

    /** The activity the user started the trial on. */
    private lateinit var activity: MainActivity

    /** Signs in and downloads a licensed project without a licence, which starts the trial; returns the e-mail. */
    private fun trialStartedAsTheAppDoes(): String {
        // A nanoTime of 123456789 leaves 66789 and gives the code 76789; any non-negative time
        // yields five digits, from 10000 to 99999.
        val code = 10000 + (System.nanoTime() % 90000).toInt()
        // The seeded project's name and flurry code carry the same number as its code, so the
        // project downloaded below is the one this run seeded.
        seed("--project", "Trial Project $code", "--code", "$code", "--alignment", "CL=40.0,-75.0;40.002,-75.0", "--licensed", "Y", "--flurry-code", "FLURRY$code")
        val email = confirmedUser()
        activity = signIn(email)
        activity.findViewById<View>(R.id.add_new_project).performClick()
        // check throws IllegalStateException with the given text, so a setup step that never
        // happens fails with that message rather than at a later assertion.
        check(waitUntil { ShadowDialog.getLatestDialog() is CodeDialog }) { "no code dialog" }
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.enter_code_edit_text).setText("$code")
            findViewById<View>(R.id.submit).performClick()
        }
        check(waitUntil { shownDialog("Would you like to download this project to OnStation?") != null }) { "no download prompt" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_button).performClick()
        // Both conditions must hold together: the profile has turned to trial, and the
        // repository's enabled project is the one with this run's code.
        check(waitUntil(40) { profileOf(email).licenseStatus == "trial" && ProjectRepository(ProjectDao()).getEnabledProject()?.code == code }) { "no trial" }
        return email
    }

    /** Days pass: the trial start stored in the user's profile lies [daysAgo] days back. */
    private fun trialStartedDaysAgo(email: String, daysAgo: Long) =
        AWSClient.instance.getMapper().save(profileOf(email).apply { trialDate = LocalDate.now().minusDays(daysAgo).toString() })

    /**
     * Collects the text of every shown TextView under the dialog's decor view, depth first, one
     * per line; hidden views are skipped, so text left in parts that are gone cannot match.
     */
    private fun dialogText(dialog: Dialog): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog.window?.decorView?.let { walk(it) }
        return texts.joinToString("\n")
    }

    /**
     * Picks the newest dialog still showing whose visible text contains the given piece; it is a
     * substring test, so "Remaining" matches any day count.
     */
    private fun shownDialog(text: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in dialogText(it) }

    @Test
    fun aLaunchOnTheTrialsLastDaysShowsTheDaysLeft() {
        val email = trialStartedAsTheAppDoes()
        // A launch counts the days left from the trial start that the launch before it cached, then caches
        // the start stored in the profile: so each start is stored one launch ahead of the launch counting from it.
        val daysLeft = listOf(14L, 7L, 3L, 2L, 1L)
        // First launch: the start goes 16 days back (30 − 14) and becomes the cached start, which
        // gives the end date checked below.
        trialStartedDaysAgo(email, 30 - daysLeft.first())
        launchMainActivity()
        assertTrue(waitUntil { TrialLicense.endDate == LocalDate.now().plusDays(daysLeft.first()).toString() })
        assertNull(shownDialog("Remaining"))  // 30 days left: no alert yet
        daysLeft.forEachIndexed { i, left ->
            trialStartedDaysAgo(email, 30 - daysLeft.getOrElse(i + 1) { left })
            launchMainActivity()
            assertTrue("$left days left", waitUntil { shownDialog("$left \tDay(s) Remaining") != null })
            (shownDialog("Remaining") as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()  // Dismiss
        }
    }

    @Test
    fun atExpiryTheTrialIsRevokedAndItsProjectsDisabled() {
        val email = trialStartedAsTheAppDoes()
        // A start 30 days back puts the launch on the trial's end, which must revoke it.
        trialStartedDaysAgo(email, 30)
        launchMainActivity()
        lateinit var expired: Dialog
        assertTrue(waitUntil { shownDialog("Trial Period Expired")?.also { expired = it } != null })
        assertEquals("trial_expired", profileOf(email).licenseStatus)
        // No enabled project means the trial's project was disabled along with the licence.
        assertNull(ProjectRepository(ProjectDao()).getEnabledProject())
        // The expiry dialog's negative button carries the Get License action; clicking it must
        // open the code dialog of subscription type.
        val getLicense = expired.window!!.decorView.findViewById<TextView>(R.id.negative_button)
        assertEquals("Get License", getLicense.text)
        getLicense.performClick()
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? CodeDialog)?.type == CodeDialog.SUBSCRIPTION })
    }

    @Test
    fun aTrialUsersLicenceStatusShowsTheTrialAndOffersALicence() {
        trialStartedAsTheAppDoes()
        activity.findViewById<View>(R.id.license_status).performClick()
        assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_license_status })
        idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Trial", text(R.id.license_status_primary_text))
        assertEquals("30\tDay(s) Remaining", text(R.id.license_status_secondary_text))  // the trial's first day
        assertEquals("Get License", text(R.id.license_button))
        activity.findViewById<View>(R.id.license_button).performClick()
        // Every showing dialog is searched for the subscription code dialog, not only the latest
        // one.
        assertTrue(waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && (it as? CodeDialog)?.type == CodeDialog.SUBSCRIPTION } })
    }
}
