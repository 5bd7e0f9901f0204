/*
 * Supplies one fixed completion message each time it is invoked as a function.
 */
package com.nordara.onstation.ui.home

internal object DownloadCompletedMessage : () -> String {
    override fun invoke(): String = "completed downloading new version of projectsindex csv"
}
