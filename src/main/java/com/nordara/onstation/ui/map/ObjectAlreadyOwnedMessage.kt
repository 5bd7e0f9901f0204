/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class ObjectAlreadyOwnedMessage() : () -> String {
    override fun invoke() = "object already owned"
}
