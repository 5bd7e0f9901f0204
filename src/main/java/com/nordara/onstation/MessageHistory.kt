/*
 * Fetches a channel's message history from PubNub and reshapes it for display. Both fetch methods
 * ask the history API for messages with timetokens, then on a new thread convert each result item
 * with Message.serialize and pass the list to a Callback. groupMessages buckets messages by local
 * calendar day and puts a generated date message before each day's messages, while chainMessages
 * links each message to the one before it through MessageHelper. A single process-wide atomic flag
 * records whether a load is under way, which callers set and read themselves.
 */
package com.nordara.onstation

import com.google.gson.internal.LinkedTreeMap
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import java.util.concurrent.atomic.AtomicBoolean

object MessageHistory {
    private const val CHUNK_SIZE = 20
    const val TOP_ITEM_OFFSET = 3
    /**
     * Atomic because the fetch callbacks run on their own threads while other code may read the
     * flag.
     */
    private val LOADING = AtomicBoolean(false)

    abstract class Callback {
        abstract fun handleResponse(messages: List<Message>?)
    }

    fun getAllMessages(pubnub: PubNub, channel: String?, start: Long?,
                       callback: Callback) {
        // Asks for a page of up to CHUNK_SIZE (20) messages bounded by the start timetoken.
        pubnub.history().channel(channel).count(CHUNK_SIZE).start(start).includeTimetoken(true)
            .async(object : PNCallback<PNHistoryResult>() {
            override fun onResponse(result: PNHistoryResult?, status: PNStatus) {
                // The Callback is invoked on this new thread, not on the PubNub callback thread,
                // so a receiver that touches the UI must switch threads itself.
                Thread(Runnable {
                    // A failed request (no result) is answered like an empty page.
                    if (result != null || status.isError) {
                        // Reached only when a result exists or the status is an error, so a null
                        // result without an error never calls back; checking isError first keeps
                        // the !! from running on a null result.
                        if (status.isError || result!!.messages.isEmpty()) {
                            callback.handleResponse(mutableListOf())
                            return@Runnable
                        }
                        // Builds one Message per history item, keeping the order the result lists
                        // them in.
                        val messages = mutableListOf<Message>()
                        for (message in result.messages) {
                            messages.add(Message.serialize(message))
                        }
                        callback.handleResponse(messages)
                    }
                }).start()
            }
        })
    }

    fun getMostRecentMessage(pubnub: PubNub, channel: String?, end: Long?,
                       callback: Callback) {
        // Handled the same way as getAllMessages, but asks for at most one message bounded by the
        // end timetoken.
        pubnub.history().channel(channel).count(1).end(end).includeTimetoken(true).async(object : PNCallback<PNHistoryResult>() {
            override fun onResponse(result: PNHistoryResult?, status: PNStatus) {
                Thread(Runnable {
                    if (result != null || status.isError) {
                        if (status.isError || result!!.messages.isEmpty()) {
                            callback.handleResponse(mutableListOf())
                            return@Runnable
                        }
                        val messages = mutableListOf<Message>()
                        for (message in result.messages) {
                            messages.add(Message.serialize(message))
                        }
                        callback.handleResponse(messages)
                    }
                }).start()
            }
        })
    }

    /**
     * Size is clamped to the list length, and only indices 1 until size are chained to their
     * predecessor; with 3 messages and size 5 the calls are (1,0) and (2,1), and an empty list or
     * size of 1 or less chains nothing.
     */
    fun chainMessages(messages: List<Message>, size: Int) {
        var size = size
        if (size > messages.size) {
            size = messages.size
        }
        for (i in 0 until size) {
            val message = messages[i]
            if (i > 0) {
                MessageHelper.chain(message, messages[i - 1])
            }
        }
    }

    fun groupMessages(history: List<Message>): MutableList<Message> {
        // sorted by date stamp key
        val datedHistory = LinkedTreeMap<Long, MutableList<Message>>()
        var count = 0
        for (message in history) {
            // Messages already flagged as dates are left out, so headers are dropped and generated
            // again rather than doubled.
            if (message.isDate == null || !message.isDate!!) {
                // The quotient of sentAt and TIMESTAMP_DIVIDER is read as epoch milliseconds, and
                // the day is taken in the device's default zone.
                val instant = Instant.ofEpochMilli(message.sentAt/Message.TIMESTAMP_DIVIDER)
                val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
                var day = date.dayOfMonth.toString()
                if (day.length == 1) day = "0$day"
                var month = date.monthValue.toString()
                if (month.length == 1) month = "0$month"
                // Zero-padding gives a yyyyMMdd number, for example 5 March 2021 becomes 20210305.
                val datestamp = "${date.year}$month$day".toLong()
                if (datedHistory.containsKey(datestamp)) {
                    datedHistory[datestamp]!!.add(message)
                } else {
                    val messages = mutableListOf<Message>()
                    messages.add(message)
                    datedHistory[datestamp] = messages
                }
                // Every non-date message whose content type is not "T" adds to the logged media
                // count.
                if (message.contentType != "T") {
                    count++
                }
            }
            if (!message.isSent) {
                log { "message unsent for message content:\n${message.text}" }
            }
        }
        log { "number of media messages: $count" }
        val groupedHistory = mutableListOf<Message>()
        for ((_, value) in datedHistory) {
            // The header's time comes from the first message in the group, followed by that
            // group's messages in their original order.
            groupedHistory.add(Message.createDateMessage(value.first().sentAt))
            groupedHistory.addAll(value)
        }
        return groupedHistory
    }

    fun isLoading(): Boolean {
        return LOADING.get()
    }

    fun setLoading(loading: Boolean) {
        LOADING.set(loading)
    }
}
