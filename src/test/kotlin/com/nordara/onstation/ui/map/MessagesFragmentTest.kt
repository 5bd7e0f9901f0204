package com.nordara.onstation.ui.map

import android.view.View
import android.widget.TextView
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(View.VISIBLE, rowOf(list, title)!!.findViewById<View>(R.id.thumbgreeen).visibility)

        val chat = openChat(activity, title)
        assertEquals(title, chat.requireView().findViewById<TextView>(R.id.flag_title).text)
        // Opening the chat marks the flag as seen for this user.
        assertTrue(waitUntil {
            AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId)?.isNewFlag == "0"
        })
    }

    @Test
    fun aMessageInAChatOpenedFromTheMessagesTabIsPushedToAnAwayMember() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Ditch $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val awayToken = awayMember(flag, email)
        val activity = signIn(email)
        openProject(activity, code)
        openChat(activity, title)
        assertTrue(sendAndAwaitPush(activity, "Pump is running", awayToken))
    }
}
