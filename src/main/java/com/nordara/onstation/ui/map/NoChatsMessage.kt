/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class NoChatsMessage() : () -> String {
    override fun invoke() = "No chats, setting up default text"
}
