/*
 * Records the given Amplify analytics event on each invocation and returns a fixed message.
 * Appending Unit adds its string form, kotlin.Unit.
 */
package com.nordara.onstation.ui.home

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class TrialStartedRecorder(private val event: AnalyticsEvent) : () -> String {
    override fun invoke(): String {
        Amplify.Analytics.recordEvent(event)
        return "TrialStarted here 110" + Unit
    }
}
