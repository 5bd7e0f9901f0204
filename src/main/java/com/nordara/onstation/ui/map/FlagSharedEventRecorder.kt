/*
 * Lazy log message that records the analytics event when invoked; the returned text is fixed and
 * leaves the event out.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class FlagSharedEventRecorder(private val event: AnalyticsEvent) : () -> String {

    override fun invoke(): String {
        //recording analytics
        Amplify.Analytics.recordEvent(event)
        return "FlagShared 100${Unit}"
    }
}
