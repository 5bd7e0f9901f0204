package com.nordara.onstation.ui.map

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.views.MessageComposer
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    private fun bubbles(chat: ChatFragment): List<String> {
        val list = chat.view?.findViewById<RecyclerView>(R.id.chat_recycler_view) ?: return emptyList()
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_bubble)?.text?.toString() }
    }

    @Test
    fun sentTextReachesTheOtherClientAndIsStoredAsTheFlagsLastMessage() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Culvert $code"
        val (flag, flagUser) = saveFlagFor(code, email, title)
        val other = OtherClient(flag.createdDate.toString())
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)

            val composer = chat.requireView().findViewById<MessageComposer>(R.id.chats_message_composer)
            (composer.getChildAt(0) as EditText).setText("Water over the road")
            chat.requireView().findViewById<ImageView>(R.id.composer_send2).performClick()

            assertTrue(waitUntil { other.received.any { it["text"].asString == "Water over the road" && it["senderId"].asString == email } })
            assertTrue(waitUntil { "Water over the road" in bubbles(chat) })
            assertTrue(waitUntil {
                AWSClient.instance.getMapper().load(FlagModelAWS::class.java, flag.createdDate)?.lastChatMsg == "Test - Water over the road"
            })

            // Leaving the chat stamps the user's last visit.
            val before = AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId).lastSeenDate
            chat.requireView().findViewById<OnStationCompoundButton>(R.id.map).performClick()
            assertTrue(waitUntil { AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId).lastSeenDate > before })
        } finally {
            other.stop()
        }
    }

    @Test
    fun chatShowsItsHistoryOnOpenAndMessagesFromOthersAsTheyArrive() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Fence $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val channel = flag.createdDate.toString()
        val other = OtherClient(channel)
        try {
            other.send(channel, "someone@example.com", "Sam", "Gate is open")
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)
            assertTrue(waitUntil { "Gate is open" in bubbles(chat) })

            other.send(channel, "someone@example.com", "Sam", "Gate closed now")
            assertTrue(waitUntil { "Gate closed now" in bubbles(chat) })
        } finally {
            other.stop()
        }
    }
}
