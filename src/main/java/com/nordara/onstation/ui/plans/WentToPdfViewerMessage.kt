/*
 * Returns the fixed text "went to pdf viewer" when invoked.
 */
package com.nordara.onstation.ui.plans

internal object WentToPdfViewerMessage : () -> String {
    override fun invoke() = "went to pdf viewer"
}
