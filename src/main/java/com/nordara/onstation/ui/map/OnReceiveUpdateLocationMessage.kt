/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object OnReceiveUpdateLocationMessage: (() -> String) {
    override fun invoke() = "updating location on screen"
}
