package com.nordara.onstation.ui.map

/**
 * Lazy log text; the string is only produced when invoked.
 * Singleton function object, so callers can pass it wherever a () -> String is expected.
 */
internal object AlignmentsGreaterThanOneMessage : () -> String {
    override fun invoke(): String {
        return "alignments greater than one"
    }
}
