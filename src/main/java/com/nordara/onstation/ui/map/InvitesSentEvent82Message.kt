/*
 * Returns a fixed label with the event's string form appended, without a separator.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent

class InvitesSentEvent82Message(private val event: AnalyticsEvent) : () -> String {
    override fun invoke(): String {
        return "InvitesSent event 82" + event
    }
}
