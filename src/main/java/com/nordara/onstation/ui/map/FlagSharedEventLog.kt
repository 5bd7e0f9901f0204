/*
 * Lazy log message: a fixed prefix followed by the analytics event's text.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent

class FlagSharedEventLog(private val event: AnalyticsEvent) : () -> String {
    override fun invoke(): String {
        return "FlagShared 100${event}"
    }
}
