package com.nordara.onstation.ui.map

import android.view.View
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.nordara.onstation.Helper
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.views.EmptyView
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus

/**
 * Handles the PubNub publish result for a video message. On failure, nameToSaveAs becomes the text
 * of a locally kept unsent message.
 */
class VideoMessagePublishCallback(
    private val nameToSaveAs: String,
    private val chatFragment: ChatFragment
) :
    PNCallback<PNPublishResult>() {
    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
        if (!status.isError) {
            log { "Video message published" }
            // The static last-message fields are set before the fragment update calls below run.
            ChatFragment.lastMessageInChat = "New video"
            ChatFragment.lastMessageTime = Helper.parseDateTime(System.currentTimeMillis())
            ChatFragment.lastMessageType = "V"
            println("\n &1234${ChatFragment.lastMessageType}")
            chatFragment.updateUserLastMessage()
            // thisFlagUser must be non-null here, or this throws.
            chatFragment.updateMessage(
                chatFragment.thisFlagUser!!.flagUserId,
                "New Video",
                Helper.parseDateTime(System.currentTimeMillis()),
                "V"
            )
            chatFragment.markFlagWithMostRecentChatTimestamp()
            chatFragment.sendNotification("V", null)
        } else {
            // Publishing failed: keep the message locally as unsent
            val sentMessage = Message.createUnsentMessage(
                Message.newBuilder()
                    .text(nameToSaveAs)
                    .roomId(chatFragment.channel)
                    .contentType("V")
                    .build()
            )
            // The message is appended before chaining, so the chained list and size include it.
            chatFragment.mMessages.add(sentMessage)
            MessageHistory.chainMessages(
                chatFragment.mMessages.toList(),
                chatFragment.mMessages.size
            )
            // All view changes run on the UI thread. Calling view!! throws if the fragment has no
            // view when this runs.
            ThreadUtils.runOnUiThread {
                if (chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view).visibility == View.VISIBLE) {
                    if (chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view) != null) {
                        chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view).visibility =
                            View.GONE
                    }
                }
                log { "Chat updated with unsent video message" }
                // If mChatAdapter is null, mMessagesIncludingDates is set to null.
                chatFragment.mMessagesIncludingDates =
                    chatFragment.mChatAdapter?.update(chatFragment.mMessages.toList())
                chatFragment.scrollToChatBottom()
            }
        }
    }
}
