/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class ShowFlagsButtonMessage() : () -> String {
    override fun invoke() = "show flags from show flags button"
}
