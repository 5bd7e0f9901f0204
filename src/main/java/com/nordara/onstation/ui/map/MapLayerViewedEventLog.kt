/*
 * Records the given analytics event through Amplify each time it is invoked, then returns a log
 * line.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class MapLayerViewedEventLog(
    private val event: AnalyticsEvent
) : () -> String {
    override fun invoke(): String {
        Amplify.Analytics.recordEvent(event)
        return "MapLayerViewed 110$Unit"
    }
}
