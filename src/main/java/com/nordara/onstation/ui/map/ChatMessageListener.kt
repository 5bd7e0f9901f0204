/*
 * Handles the send button of a chat composer by publishing non-empty text to the fragment's chat
 * channel, with storage in history enabled. The publish callback then takes one of two paths. On
 * failure, the text is kept as an unsent message in the fragment's shared message list, which is
 * locked on each access, and the view is refreshed on the UI thread. On success, the static
 * last-message fields are set and the fragment updates the user, flag and notification. Analytics
 * are recorded as soon as publishing has been started, without waiting for its result.
 */
package com.nordara.onstation.ui.map

import android.view.View
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.views.EmptyView
import com.nordara.onstation.views.MessageComposer
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

internal class ChatMessageListener(
    private val chatFragment: ChatFragment,
) : MessageComposer.Listener {
    override fun onSentClick(msg: String) {
        // The time is taken at click, before publishing, so a successful send records when the
        // user pressed send rather than when the callback ran.
        val sentTime = Helper.parseDateTime(System.currentTimeMillis())
        // An empty string publishes nothing and records no analytics; text made only of spaces
        // still goes through.
        if (msg.isEmpty()) {
            return
        }
        chatFragment.hostActivity.pubNub.publish().channel(chatFragment.channel).shouldStore(true)
            .message(
                Message.newBuilder()
                    .text(msg).roomId(chatFragment.channel).contentType("T")
                    .build()
            )
            .async(object : PNCallback<PNPublishResult>() {
                override fun onResponse(
                    result: PNPublishResult?,
                    status: PNStatus,
                ) {
                    if (status.isError) {
                        // A new message with the same text, room and type "T" is built and marked
                        // unsent, because the published one is not kept.
                        val message =
                            Message.createUnsentMessage(
                                Message.newBuilder().text(msg).roomId(chatFragment.channel).contentType("T").build()
                            )
                        // Adding and copying happen under one lock, so the snapshot passed on
                        // includes this message and cannot change while it is chained.
                        val messages = synchronized(chatFragment.mMessages) {
                            chatFragment.mMessages.add(message)
                            chatFragment.mMessages.toList()
                        }
                        MessageHistory.chainMessages(messages, messages.size)
                        // The publish callback may arrive off the main thread, so view and adapter
                        // changes are posted to the UI thread; a screen that has left the chat has no
                        // view.
                        ThreadUtils.runOnUiThread {
                            if (chatFragment.view?.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility == View.VISIBLE) {
                                chatFragment.view!!.findViewById<EmptyView>(R.id.chat_empty_view).visibility =
                                    View.GONE
                            }
                            // Add the new messages to the adapter.
                            log { "updating adapter with unsent text message" }

                            // The adapter gets a fresh snapshot and returns the list with date
                            // entries, which replaces the fragment's field; with no adapter the
                            // field becomes null.
                            chatFragment.mMessagesIncludingDates = chatFragment.mChatAdapter?.update(synchronized(chatFragment.mMessages) { chatFragment.mMessages.toList() })
                            chatFragment.scrollToChatBottom()
                        }
                    } else {
                        log { "Sent message:)" }
                        // These static fields are set before the update calls below, so those
                        // calls run with this message as the latest.
                        ChatFragment.lastMessageInChat = msg
                        ChatFragment.lastMessageTime = sentTime
                        ChatFragment.lastMessageType = "T"

                        chatFragment.updateUserLastMessage()
                        // Runs only when a flag user is present.
                        chatFragment.thisFlagUser?.let { chatFragment.updateMessage(it.flagUserId, msg, sentTime, "T") }
                        chatFragment.markFlagWithMostRecentChatTimestamp()
                        chatFragment.sendNotification("T", msg)
                    }
                }
            })

        val loggedInUser = TinyDB(App.ctx).getString(chatFragment.getString(R.string.logged_in_user))
        val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
        val organizationName = SharedPrefUtils.getStringData(chatFragment.activity, "organizationName")
        // Analytics are recorded only when a non-blank organization name is stored; the send
        // itself does not depend on it.
        if (organizationName != null && organizationName.isNotBlank()) {
            val event: AnalyticsEvent =
                AnalyticsEvent.builder()
                    .name("Chat Sent")
                    .addProperty("Project Name", projectName)
                    .addProperty("Company", organizationName)
                    .addProperty("User Email", loggedInUser)
                    .build()
            log { "ChatSent 120$event" }
            Amplify.Analytics.recordEvent(event)

            log { "ChatSent 120" }
        }
    }
}

/**
 * Factory that returns a new listener bound to the given fragment.
 */
internal fun messageComposerListener(fragment: ChatFragment): MessageComposer.Listener = ChatMessageListener(fragment)
