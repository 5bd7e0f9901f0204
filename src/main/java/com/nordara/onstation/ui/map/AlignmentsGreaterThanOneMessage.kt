package com.nordara.onstation.ui.map

/**
 * Lazy log text; the string is only produced when invoked.
 */
private class AlignmentsGreaterThanOneMessage() : () -> String {
    override fun invoke() = "alignments greater than one"
}
