package com.nordara.onstation.ui.map

/**
 * Lazy log text; the string is only produced when invoked.
 */
private class AlignmentLabelListEmptyMessage() : () -> String {
    override fun invoke() = "alignment label list string empty"
}
