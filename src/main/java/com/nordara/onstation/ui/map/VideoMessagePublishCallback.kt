/*
 * Handles the outcome of publishing a video chat message. Success records "V" as the latest
 * message type in ChatFragment's shared fields, updates the user and Messages entries, marks the
 * flag and sends a notification. Failure stores an unsent message with nameToSaveAs as its text,
 * appends it to mMessages, chains the history, then refreshes the chat view on the UI thread.
 */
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

class VideoMessagePublishCallback(
    private val nameToSaveAs: String,
    private val chatFragment: ChatFragment
) :
    PNCallback<PNPublishResult>() {
    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
        if (!status.isError) {
            log { "Video message published" }
            // These are set on ChatFragment itself, not on the passed instance, so they are shared
            // across instances.
            ChatFragment.lastMessageInChat = "New video"
            ChatFragment.lastMessageTime = Helper.parseDateTime(System.currentTimeMillis())
            ChatFragment.lastMessageType = "V"
            println("\n &1234${ChatFragment.lastMessageType}")
            chatFragment.updateUserLastMessage()
            // Without thisFlagUser the Messages list's entry is not updated.
            chatFragment.thisFlagUser?.let {
                chatFragment.updateMessage(
                    it.flagUserId,
                    "New Video",
                    Helper.parseDateTime(System.currentTimeMillis()),
                    "V"
                )
            }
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
            // Adding and copying under one lock gives chainMessages a snapshot that includes the
            // new unsent entry and cannot change under it; the snapshot's size is passed as the
            // count.
            val messages = synchronized(chatFragment.mMessages) {
                chatFragment.mMessages.add(sentMessage)
                chatFragment.mMessages.toList()
            }
            MessageHistory.chainMessages(
                messages,
                messages.size
            )
            // All view changes run on the UI thread. The fragment has no view once the user has
            // left the chat.
            ThreadUtils.runOnUiThread {
                // The ?. chain is not VISIBLE when the fragment has no view, so the !! lookups
                // below are reached only while it has one.
                if (chatFragment.view?.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility == View.VISIBLE) {
                    if (chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view) != null) {
                        chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view).visibility =
                            View.GONE
                    }
                }
                log { "Chat updated with unsent video message" }
                // A fresh snapshot is taken under the lock, so messages added since the earlier
                // copy also show; with no adapter the field becomes null.
                chatFragment.mMessagesIncludingDates =
                    chatFragment.mChatAdapter?.update(synchronized(chatFragment.mMessages) { chatFragment.mMessages.toList() })
                chatFragment.scrollToChatBottom()
            }
        }
    }
}
