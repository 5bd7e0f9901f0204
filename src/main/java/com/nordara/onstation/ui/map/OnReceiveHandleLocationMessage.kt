/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object OnReceiveHandleLocationMessage: (() -> String) {
    override fun invoke() = "handle location in project"
}
