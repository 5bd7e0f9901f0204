package com.nordara.onstation.ui.map

/**
 * Lazy log text; the string is only produced when invoked.
 * Stateless singleton; the message text is produced only when invoked.
 */
internal object AmbiguousAlignmentMessage : () -> String {
    override fun invoke(): String {
        return "ambiguous alignment = true"
    }
}
