/*
 * When invoked, records the event through Amplify Analytics and returns the "TrialExpired 140"
 * label joined with that call's result.
 */
package com.nordara.onstation

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class TrialExpired140Record(private val event: AnalyticsEvent) : () -> String {
    override fun invoke() = "TrialExpired 140" + Amplify.Analytics.recordEvent(event)
}
