/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class ChangingTextToOffsiteMessage() : () -> String {
    override fun invoke() = "changing text to offsite"
}
