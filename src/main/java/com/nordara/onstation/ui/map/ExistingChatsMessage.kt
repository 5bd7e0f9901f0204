/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class ExistingChatsMessage() : () -> String {
    override fun invoke() = "Existing chats, setting up chats view"
}
