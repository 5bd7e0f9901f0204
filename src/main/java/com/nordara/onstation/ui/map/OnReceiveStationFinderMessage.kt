/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object OnReceiveStationFinderMessage: (() -> String) {
    override fun invoke() = "about to set up station finder with new location"
}
