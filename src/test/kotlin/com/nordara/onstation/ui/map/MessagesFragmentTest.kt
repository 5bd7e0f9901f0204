/*
 * Robolectric tests of the Messages tab and the chat opened from it. They check that a new flag is
 * listed with its green dot and marked seen when opened, and that a message is pushed to a member
 * away from the app. They also check that the dot and the last message refresh across a chat, a
 * pause and resume, and a search quickly followed by a tap. Each test seeds a chat project and
 * saves flags for a confirmed user before sign-in, then works through the real navigation. The
 * last test reads private fields by reflection: it waits on the fragment's polling coroutines and
 * reaches the launched activity controllers.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.idle
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MessagesFragmentTest {

    @Test
    fun messagesTabListsANewFlagAndOpensItsChat() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Pothole ${code}"
        val (_, flagUser) = saveFlagFor(code, email, title)
        val activity = signIn(email)
        openProject(activity, code)

        val list = openMessagesTab(activity, title)
        // A newly saved flag shows the green dot in its row.
        assertEquals(View.VISIBLE, rowOf(list, title)!!.findViewById<View>(R.id.thumbgreeen).visibility)

        val chat = openChat(activity, title)
        assertEquals(title, chat.requireView().findViewById<TextView>(R.id.flag_title).text)
        // Opening the chat marks the flag as seen for this user.
        assertTrue(waitUntil {
            // flagUserId keys the user's record for the flag; an isNewFlag of "0" means the user
            // has seen it.
            AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId)?.isNewFlag == "0"
        })
    }

    @Test
    fun aMessageInAChatOpenedFromTheMessagesTabIsPushedToAnAwayMember() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Ditch $code"
        val (flag, _) = saveFlagFor(code, email, title)
        // awayToken is the device token at which the push for a new message is awaited.
        val awayToken = awayMember(flag, email)
        val activity = signIn(email)
        openProject(activity, code)
        openChat(activity, title)
        assertTrue(sendAndAwaitPush(activity, "Pump is running", awayToken))
    }

    /** Stores [flag] with a null last chat date, as a flag record with no chat yet may hold it. */
    private fun withNullLastChatDate(flag: FlagModelAWS) = flag.also {
        // Writes through the client held in AWSClient's private dynamoDbClient field, so a raw
        // UpdateItem can set an explicit DynamoDB NULL.
        val client = AWSClient::class.java.getDeclaredField("dynamoDbClient").apply { isAccessible = true }.get(AWSClient.instance) as AmazonDynamoDB
        // The Flag table is keyed by the numeric createdDate.
        client.updateItem(UpdateItemRequest().withTableName("Flag").withKey(mapOf("createdDate" to AttributeValue().withN("${it.createdDate}")))
            .withUpdateExpression("SET lastChatSentDate = :none").withExpressionAttributeValues(mapOf(":none" to AttributeValue().withNULL(true))))
    }

    @Test
    fun newFlagsWithNoChatYetKeepTheirNewDotAcrossAChatAndRefreshAfterTheAppReturns() {
        val code = seedChatProject()
        val email = confirmedUser()
        // Made before the user last looked, so only the new-flag mark gives a dot.
        val titles = listOf("Curb $code", "Culvert $code")
        // For i = 0 the flag is made 1000 ms before now, and for i = 1, 2000 ms before now.
        val flags = titles.mapIndexed { i, title -> withNullLastChatDate(saveFlagFor(code, email, title, created = System.currentTimeMillis() - 1000L * (i + 1)).first) }
        val activity = signIn(email)
        openProject(activity, code)
        var list = openMessagesTab(activity, titles[0])
        fun dot(title: String) = rowOf(list, title)?.findViewById<View>(R.id.thumbgreeen)?.visibility == View.VISIBLE
        assertTrue(waitUntil { titles.all { rowOf(list, it) != null } })
        // The test follows whichever flag shows the dot rather than assuming which one it is.
        val dotted = titles.first { dot(it) }

        // Another flag's chat and back: the dotted flag, not opened, keeps its dot.
        rowOf(list, titles.first { it != dotted })!!.performClick()
        check(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_chat }) { "chat not opened" }
        idle(2)
        val chat = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first() as ChatFragment
        // Waits for the chat history to finish loading before leaving, so the return to Messages
        // does not overlap a load.
        check(waitUntil { !MessageHistory.isLoading() }) { "the chat's history did not load" }
        tap(chat.requireView().findViewById<OnStationCompoundButton>(R.id.map))
        // Polls until the Messages list is back and shows the dotted flag. It keeps the new list
        // in list so that dot reads the new views.
        check(waitUntil { activity.findViewById<RecyclerView>(R.id.messageRecyclerView)?.let { list = it; rowOf(it, dotted) } != null }) { "not back in Messages" }
        val messages = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first() as MessagesFragment
        val polls = MessagesFragment::class.java.getDeclaredField("uiScope").apply { isAccessible = true }.get(messages) as CoroutineScope
        // When uiScope's Job has no children, the fragment's polls have ended, so the dot is
        // checked on settled views.
        check(waitUntil { polls.coroutineContext[Job]!!.children.none() }) { "polls did not end" }
        assertTrue(dot(dotted))

        // The app goes to the background and back; a chat written then shows on the next poll.
        val launched = Class.forName("com.nordara.onstation.TestHostKt").getDeclaredField("launched").apply { isAccessible = true }.get(null)
        (launched as List<*>).filterIsInstance<ActivityController<*>>().last().pause().resume()
        // The chat text is written after the resume, so only a poll that runs after it can show
        // it.
        AWSClient.instance.getMapper().save(flags[titles.indexOf(dotted)].apply { lastChatMsg = "Ann - Crew is here" })
        assertTrue(waitUntil(40) { rowOf(list, dotted)?.findViewById<TextView>(R.id.Last_Message)?.text == "Ann - Crew is here" })

        // An emptied search, then the user opens a chat before its queued focus clearing runs.
        MessagesSearchListener(messages).onQueryTextChange("")
        rowOf(list, dotted)!!.performClick()
        // Passes once the chat is the current destination and the Messages fragment's view has
        // been destroyed.
        assertTrue(waitUntil { messages.view == null && activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_chat })
        // Runs the queued focus clearing after the view is gone; an exception thrown there fails
        // the test.
        idle(1)
    }
}
