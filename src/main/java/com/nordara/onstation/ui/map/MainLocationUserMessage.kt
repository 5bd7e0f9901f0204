/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class MainLocationUserMessage() : () -> String {
    override fun invoke() = "main location to use is mUserLocation"
}
