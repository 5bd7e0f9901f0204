/*
 * Robolectric tests of the chat's contacts screen, run against the DynamoDB tables the app reads.
 * One test adds a project member to a flag's chat. It checks that the member shows in the in-chat
 * list and that an active membership is stored for them. The other test checks the e-mail and SMS
 * invite intents, including their texts and attached image. Each test seeds a project, saves a
 * flag for a confirmed user and signs in. It then opens the flag's chat, so the contacts button is
 * reached through the app's own navigation.
 */
package com.nordara.onstation.ui.map

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.uniqueEmail
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast

// A common phone's screen: on Robolectric's 320x470dp default the lists and the map show less than on a phone.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ContactsFragmentTest {

    /**
     * Returns the list's current child views, or an empty list when the list is not on screen, so
     * callers can poll with any until rows appear. Only rows already laid out are returned, not
     * every item in the adapter.
     */
    private fun rows(activity: android.app.Activity, list: Int) =
        activity.findViewById<RecyclerView>(list)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    /**
     * Scans the membership table for rows whose projectCode string equals the code. A scan reads
     * the whole table, so every member recorded by any sign-in is seen.
     */
    private fun projectUsers(code: Int) = AWSClient.instance.getMapper().scan(UserProjectAWS::class.java, DynamoDBScanExpression()
        .withFilterExpression("projectCode = :code").withExpressionAttributeValues(mapOf(":code" to AttributeValue().withS("$code"))))

    @Test
    fun aProjectContactAddedToTheFlagJoinsItsChat() {
        // A licensed project with its three files, which each user downloads on their trial: the app records its members then.
        val code = seedChatProject("--licensed", "Y", "--flurry-code", "FLURRY1")
        val email = confirmedUser()
        val title = "Drain $code"
        // Only the flag is kept; the first user's own flag-user record is not needed here.
        val (flag, _) = saveFlagFor(code, email, title)
        // Another member of the project: their profile, then their own sign-in and download of the project on this device.
        val colleague = confirmedUser(uniqueEmail("dana"))
        AWSClient.instance.getMapper().save(UserProfileAWS(id = colleague, email = colleague, firstName = "Dana", lastName = "Lee", jobTitle = "Inspector", organization = "Acme"))
        val colleagueApp = signIn(colleague)
        openProject(colleagueApp, code, onTrial = true)
        // Waits until the colleague's download is recorded on the project; without it the contacts
        // list would have no one to offer.
        check(waitUntil { projectUsers(code).any { it.email == colleague } }) { "the colleague's download did not record them on the project" }
        colleagueApp.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_projects
        // Signs the colleague out through the Projects tab, retrying until the button exists and
        // takes the click. This frees the app for the first user's sign-in below.
        check(waitUntil { colleagueApp.findViewById<View>(R.id.sign_out)?.performClick() == true }) { "no sign out" }

        val activity = signIn(email)
        openProject(activity, code, onTrial = true)
        val chat = openChat(activity, title)
        tap(chat.requireView().findViewById<OnStationCompoundButton>(R.id.contacts))

        // The row text joins first and last name with the job title in parentheses, spaces
        // included.
        val name = "Dana Lee ( Inspector )"
        // Uses the longer timeout of 60 because the contacts list is filled from a remote scan.
        assertTrue(waitUntil(60) { rows(activity, R.id.project_contacts_recyclerview).any { it.findViewById<TextView>(R.id.user_info).text == name } })
        // The rows are read again because the polled lambda keeps no reference to the matching
        // row.
        rows(activity, R.id.project_contacts_recyclerview).first { it.findViewById<TextView>(R.id.user_info).text == name }
            .findViewById<TextView>(R.id.user_action).performClick()

        assertTrue(waitUntil(60) { rows(activity, R.id.in_chat_recyclerview).any { it.findViewById<TextView>(R.id.user_info).text == name } })
        // The colleague's membership is found by e-mail. It refers to the flag by the flag's
        // createdDate and must be marked active.
        val saved = AWSClient.instance.getMapper().scan(FlagUserAWS::class.java, DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(colleague))))
        assertTrue(saved.any { it.flagId == flag.createdDate && it.active })
    }

    @Test
    fun invitesByMailAndTextCarryTheProjectsAccessCodeAndImage() {
        // The invites only need the project's code, so the seed defaults suffice.
        val code = seedChatProject()
        val email = confirmedUser()
        saveFlagFor(code, email, "Gate $code")
        val activity = signIn(email)
        openProject(activity, code)
        tap(openChat(activity, "Gate $code").requireView().findViewById<OnStationCompoundButton>(R.id.contacts))
        check(waitUntil { activity.findViewById<View>(R.id.email_invite) != null }) { "no contacts screen" }
        // Decodes the image attached as EXTRA_STREAM through the content resolver. A missing extra
        // or a null stream fails the test at the double bang.
        fun image(intent: Intent) = activity.contentResolver.openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!
            .use { BitmapFactory.decodeStream(it) }

        activity.findViewById<View>(R.id.email_invite).performClick()
        // The mail invite is started wrapped in a chooser, so the real mail intent is the
        // EXTRA_INTENT of the started activity.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("OnStation Flag Invite", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Chat Project $code access code is: $code."))
        assertNotNull(image(mail))

        activity.findViewById<View>(R.id.text_invite).performClick()
        // With no default SMS app set, the text invite only shows this toast.
        assertTrue(waitUntil { ShadowToast.showedToast("No default SMS app found.") })
        // Registering a default SMS package makes the next tap start an ACTION_SEND aimed at that
        // package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        activity.findViewById<View>(R.id.text_invite).performClick()
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "image/png", "com.example.sms"), listOf(text.action, text.type, text.`package`))
        // The SMS body has two spaces before the code and no closing period, unlike the mail text,
        // so each assertion matches its own wording.
        assertTrue(text.getStringExtra("sms_body")!!.contains("Chat Project $code access code is:  $code"))
        assertNotNull(image(text))
    }
}
