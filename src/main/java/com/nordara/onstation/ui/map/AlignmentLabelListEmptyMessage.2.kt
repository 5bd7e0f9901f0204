package com.nordara.onstation.ui.map

/**
 * Stateless singleton; the message text is produced only when invoked.
 */
internal object AlignmentLabelListEmptyMessage : () -> String {
    override fun invoke(): String {
        return "alignment label list string empty"
    }
}
