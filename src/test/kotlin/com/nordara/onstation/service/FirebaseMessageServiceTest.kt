package com.nordara.onstation.service

import android.app.Notification
import android.app.NotificationManager
import androidx.navigation.findNavController
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.id
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.pushesTo
import com.nordara.onstation.signIn
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.ui.map.openProject
import com.nordara.onstation.ui.map.rowOf
import com.nordara.onstation.ui.map.saveFlagFor
import com.nordara.onstation.ui.map.seedChatProject
import com.nordara.onstation.waitUntil
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMessageServiceTest {

    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The token sign-in stored in [email]'s profile: this install's. */
    private fun tokenOf(email: String): String {
        val byEmail = DynamoDBScanExpression().withFilterExpression("email = :email")
            .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(email)))
        // The token may not be in the profile yet when signIn returns, so the scan repeats until a
        // matching profile has one. check throws if none does within 20 seconds.
        check(waitUntil { AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).any { !it.deviceToken.isNullOrEmpty() } })
        return AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).first().deviceToken!!
    }

    /** A chat push about [flag] sent by AWSClient to [token]; as the SNS stand-in recorded it, delivered to this install. */
    private fun pushAbout(flag: FlagModelAWS, token: String): Notification {
        AWSClient.instance.sendUserNotification(token, "New chat on flag - ${flag.title}", "Sam - Gate open", flag.id(), flag.title!!, flag.location!!)
        // A local function: each call re-reads every push recorded for the token and picks the
        // first whose data carries this flag's id.
        fun recorded() = pushesTo(token).map { it["payload"].asJsonObject["data"].asJsonObject }.firstOrNull { it["flagId"].asString == flag.id() }
        check(waitUntil { recorded() != null }) { "no push recorded" }
        val data = recorded()!!
        // Every data value is passed as a string, the form FCM data messages carry.
        deliverPush(data.entrySet().associate { it.key to it.value.asString })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        lateinit var shown: Notification
        // Polled because the notification may be posted later. The match is captured in shown as a
        // side effect of the condition.
        check(waitUntil { notifications.allNotifications.firstOrNull { flag.title!! in "${it.extras[Notification.EXTRA_TITLE]}" }?.also { shown = it } != null }) { "no notification" }
        return shown
    }

    /** Taps [notification]: the activity it starts. */
    private fun tap(notification: Notification): MainActivity {
        // send fires the PendingIntent; Robolectric records the resulting activity start, and
        // launchMainActivity starts the activity with that intent.
        notification.contentIntent.send()
        return launchMainActivity(shadowOf(app).nextStartedActivity)
    }

    /**
     * Waits up to 40 seconds. The destination must be fragment_messages and the list must hold a
     * row for the title; the RecyclerView may not exist yet, hence the safe call.
     */
    private fun messagesTabShows(activity: MainActivity, title: String) = waitUntil(40) {
        activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_messages &&
            activity.findViewById<RecyclerView>(R.id.messageRecyclerView)?.let { rowOf(it, title) } != null
    }

    @Test
    fun aChatPushIsShownAndItsTapOpensTheMessagesTabOnTheFlag() {
        val code = seedChatProject()
        val email = confirmedUser()
        val (flag, _) = saveFlagFor(code, email, "Kerb $code")
        val activity = signIn(email)
        openProject(activity, code)

        val notification = pushAbout(flag, tokenOf(email))
        assertEquals("New chat on flag - Kerb $code", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sam - Gate open", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(messagesTabShows(tap(notification), "Kerb $code"))
    }

    @Test
    fun aTapOnAChatPushStartsTheAppOnTheMessagesTab() {
        val code = seedChatProject()
        val email = confirmedUser()
        val (flag, _) = saveFlagFor(code, email, "Drain $code")
        openProject(signIn(email), code)
        val notification = pushAbout(flag, tokenOf(email))
        // The app's process ends; a new one starts from the tap, without the flags the map had loaded.
        MapFragment.newFlags = null
        assertTrue(messagesTabShows(tap(notification), "Drain $code"))
    }

    @Test
    fun aDataOnlyPushWithAnEmptyDataMapIsShown() {
        signIn(confirmedUser())
        // An empty map gives an intent carrying only the receive action and no extras.
        deliverPush(emptyMap())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // A string template turns a missing text into "null", so this asserts exactly one
        // notification whose text is present and empty.
        assertEquals(listOf(""), shown.map { "${it.extras[Notification.EXTRA_TEXT]}" })
    }
}
