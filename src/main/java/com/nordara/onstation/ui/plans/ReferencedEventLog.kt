/*
 * A lambda object that builds a log message with the analytics event appended.
 */
package com.nordara.onstation.ui.plans

import com.amplifyframework.analytics.AnalyticsEvent

class ReferencedEventLog(private val event: AnalyticsEvent) : () -> Any {
    override operator fun invoke() = "PlansReferenced event 44" + event
}
