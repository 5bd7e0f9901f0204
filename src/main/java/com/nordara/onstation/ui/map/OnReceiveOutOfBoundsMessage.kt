/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object OnReceiveOutOfBoundsMessage: (() -> String) {
    override fun invoke() = "out of project bounds"
}
