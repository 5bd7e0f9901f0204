/*
 * Call it once for each neighbouring pair, oldest pair first. Each call reads previous.viewType as
 * the call before left it, then rewrites it, so pairs handed in out of order give wrong bubble
 * types.
 */
package com.nordara.onstation

/**
 * Groups consecutive messages into bubble series. A message from the same sender as the one before
 * it, sent within SERIES_WINDOW_MILLIS of it, ends the series (END) and turns the one before into a
 * series header or middle. Any other message starts on its own (HEADER_FULL). Only HEADER_FULL and
 * END rows show a timestamp (see ChatAdapter.handleType).
 */
object MessageHelper {
    /**
     * This is one minute: a gap of exactly 60,000 still chains, and 60,001 does not.
     */
    private const val SERIES_WINDOW_MILLIS = 60_000L

    /**
     * Example with three own messages A, B and C, seconds apart. chain(B, A) makes B OWN_END and A
     * OWN_HEADER_SERIES. chain(C, B) then makes C OWN_END and turns B from OWN_END into
     * OWN_MIDDLE.
     */
    fun chain(current: Message, previous: Message) {
        // Date headers are never part of a series.
        if (current.isDate == true || previous.isDate == true) return

        val sameSender = current.senderId == previous.senderId
        // The sentAt difference divided by Message.TIMESTAMP_DIVIDER is compared against the
        // window as milliseconds.
        val millisApart = (current.sentAt - previous.sentAt) / Message.TIMESTAMP_DIVIDER
        if (sameSender && millisApart <= SERIES_WINDOW_MILLIS) {
            current.viewType = if (current.isOwnMessage) ChatItem.TYPE_OWN_END else ChatItem.TYPE_REC_END
            previous.viewType = when (previous.viewType) {
                ChatItem.TYPE_OWN_HEADER_FULL -> ChatItem.TYPE_OWN_HEADER_SERIES
                ChatItem.TYPE_OWN_END -> ChatItem.TYPE_OWN_MIDDLE
                ChatItem.TYPE_REC_HEADER_FULL -> ChatItem.TYPE_REC_HEADER_SERIES
                ChatItem.TYPE_REC_END -> ChatItem.TYPE_REC_MIDDLE
                else -> previous.viewType
            }
        } else {
            // A break: the current message stands alone until a later call chains onto it.
            current.viewType =
                if (current.isOwnMessage) ChatItem.TYPE_OWN_HEADER_FULL else ChatItem.TYPE_REC_HEADER_FULL
            // A series that no longer continues ends at the previous message.
            previous.viewType = when (previous.viewType) {
                ChatItem.TYPE_OWN_HEADER_SERIES -> ChatItem.TYPE_OWN_HEADER_FULL
                ChatItem.TYPE_OWN_MIDDLE -> ChatItem.TYPE_OWN_END
                ChatItem.TYPE_REC_HEADER_SERIES -> ChatItem.TYPE_REC_HEADER_FULL
                ChatItem.TYPE_REC_MIDDLE -> ChatItem.TYPE_REC_END
                else -> previous.viewType
            }
        }
    }
}
