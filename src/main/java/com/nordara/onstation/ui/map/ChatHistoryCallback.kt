/*
 * Receives a fetched message history and pushes it into ChatFragment. The work is split across
 * threads. Profile lookups, the mMessages swap and chainMessages run on the calling thread. View
 * changes go through ThreadUtils.runOnUiThread, where the adapter gets a fresh copy of mMessages
 * taken under the lock.
 */
package com.nordara.onstation.ui.map

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.views.EmptyView

internal fun fetchAllMessagesCallback(fragment: ChatFragment): MessageHistory.Callback = ChatHistoryCallback(fragment)

/**
 * Fills the chat with the fetched history. It runs on a background thread, so the sender profiles
 * are scanned here and only the view work goes to the UI thread. The loading flag is cleared for
 * every response, so the next fetch can run.
 */
internal class ChatHistoryCallback(private val fragment: ChatFragment) : MessageHistory.Callback() {
    override fun handleResponse(messages: List<Message>?) {
        // A null response skips every view update, including stopping the refresh spinner, but
        // loading is still cleared at the end.
        messages?.let {
            fragment.getEachProfileForChatroom(it)
            // The list replaces what was shown, so a refetch does not repeat messages.
            synchronized(fragment.mMessages) {
                fragment.mMessages.clear()
                fragment.mMessages.addAll(it)
            }
            MessageHistory.chainMessages(it, it.size)

            ThreadUtils.runOnUiThread {
                // If the fragment's view is gone by the time the UI block runs, nothing is
                // updated.
                fragment.view?.let { view ->
                    view.findViewById<SwipeRefreshLayout>(R.id.chat_swipe)?.isRefreshing = false
                    if (it.isEmpty()) {
                        log { "No chats, setting up default text" }
                        view.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility = View.VISIBLE
                    } else {
                        log { "Existing chats, setting up chats view" }
                        view.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility = View.GONE
                    }
                    // The list the adapter returns is stored in mMessagesIncludingDates. With no
                    // adapter it becomes null.
                    fragment.mMessagesIncludingDates = fragment.mChatAdapter?.update(synchronized(fragment.mMessages) { fragment.mMessages.toList() })
                    fragment.scrollToChatBottom()
                }
            }
        }
        MessageHistory.setLoading(false)
    }
}
