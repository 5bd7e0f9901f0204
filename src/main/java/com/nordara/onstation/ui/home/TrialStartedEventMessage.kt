/*
 * Builds a log message lazily, appending the event's string form to a fixed prefix when invoked.
 */
package com.nordara.onstation.ui.home

import com.amplifyframework.analytics.AnalyticsEvent

class TrialStartedEventMessage(private val event: AnalyticsEvent) : () -> Any {
    override fun invoke() = "TrialStarted event 110" + event
}
