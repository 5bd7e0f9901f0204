/*
 * Same as LogProjectsAddedEvent, except that the text reports the event as already recorded.
 */
package com.nordara.onstation.ui.home

import com.amplifyframework.analytics.AnalyticsEvent

/**
 * Message supplier for log(); the text is built from the event only when this is invoked.
 */
class LogProjectsAddedEventRecorded(private val event: AnalyticsEvent) : () -> String {
    override fun invoke() = "Recorded analytics event: " + event
}
