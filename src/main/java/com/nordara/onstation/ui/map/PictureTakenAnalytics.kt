/*
 * Records the held analytics event through Amplify on every invocation, then returns a fixed
 * message string.
 */
package com.nordara.onstation.ui.map

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

class PictureTakenAnalytics (private val event: AnalyticsEvent) : () -> String {
  override fun invoke(): String {
    // Each invocation records the event again, so invoking twice sends it twice.
    Amplify.Analytics.recordEvent(event)
    return "PictureTaken here"
  }
}
