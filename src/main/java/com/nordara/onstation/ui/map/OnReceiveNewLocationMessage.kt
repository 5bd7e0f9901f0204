/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object OnReceiveNewLocationMessage: (() -> String) {
    override fun invoke() = "new location in broadcast receiver"
}
