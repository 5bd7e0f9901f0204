/*
 * Lazy log-message supplier that always returns the same fixed text.
 */
package com.nordara.onstation.ui.map

internal object SentPhotoLogMessage : () -> String {
    override fun invoke(): String {
        return "Sent photo message:)"
    }
}
