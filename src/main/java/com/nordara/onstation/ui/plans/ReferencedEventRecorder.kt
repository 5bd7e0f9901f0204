/*
 * When invoked, records the analytics event through Amplify, then returns a fixed message for
 * logging.
 */
package com.nordara.onstation.ui.plans

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class ReferencedEventRecorder(private val event: AnalyticsEvent) : () -> Any {
    override operator fun invoke(): String {
        Amplify.Analytics.recordEvent(event)
        return "PlansReferenced here 44" + Unit
    }
}
