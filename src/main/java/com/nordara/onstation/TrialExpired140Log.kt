/*
 * Lazily builds a log line from the "TrialExpired 140" label followed by the event's string form.
 */
package com.nordara.onstation

import com.amplifyframework.analytics.AnalyticsEvent

class TrialExpired140Log(private val event: AnalyticsEvent) : () -> String {
    override fun invoke() = "TrialExpired 140" + event
}
