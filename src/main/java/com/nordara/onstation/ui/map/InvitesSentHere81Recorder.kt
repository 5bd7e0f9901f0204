/*
 * Each call records the event through Amplify Analytics, then returns a fixed label string.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class InvitesSentHere81Recorder(private val event: AnalyticsEvent) : () -> String {
    override fun invoke(): String {
        Amplify.Analytics.recordEvent(event)
        return "InvitesSent here 81" + Unit
    }
}
