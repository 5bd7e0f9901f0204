/*
 * Lazy log-message supplier with fixed text about adding an unsent photo.
 */
package com.nordara.onstation.ui.map

internal object UnsentPhotoLogMessage : () -> String {
    override fun invoke(): String {
        return "updating adapter with unsent photo message"
    }
}
