package com.nordara.onstation.ui.map

/**
 * Lazy log text; the string is only produced when invoked.
 */
private class AmbiguousAlignmentMessage() : () -> String {
    override fun invoke() = "ambiguous alignment = true"
}
