/*
 * Appends four options built from the list's first entry, with the suffixes " 1" to " 4". For
 * example, a first entry of "A" adds "A 1" through "A 4". The list must be non-empty, or index 0
 * throws.
 */
package com.nordara.onstation.ui.map

internal class SingleChoiceOptionsExpander(private val adapter: PhotoEditorFragment.SingleChoiceAdapter) : Function0<Unit> {
    override fun invoke() {
        adapter.singleChoiceOptions.add(adapter.singleChoiceOptions[0] + " 1")
        adapter.singleChoiceOptions.add(adapter.singleChoiceOptions[0] + " 2")
        adapter.singleChoiceOptions.add(adapter.singleChoiceOptions[0] + " 3")
        adapter.singleChoiceOptions.add(adapter.singleChoiceOptions[0] + " 4")
    }
}
