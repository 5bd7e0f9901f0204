package com.nordara.onstation.ui.map

/**
 * Stateless singleton; the message text is produced only when invoked.
 */
internal object AmbiguousAlignmentMessage : () -> String {
    override fun invoke(): String {
        return "ambiguous alignment = true"
    }
}
