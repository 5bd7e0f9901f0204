/*
 * Appends four numbered copies of the adapter's first single-choice option.
 */
package com.nordara.onstation.ui.map

class AddSingleChoiceOptionsAction(
    private val adapter: MapFragment.SingleChoiceAdapter
) : () -> Unit {
    override fun invoke() {
        // Appending never moves index 0, so a first option A gives A 1 through A 4; an empty list
        // throws here.
        adapter.singleChoiceOptions.add("${adapter.singleChoiceOptions[0]} 1")
        adapter.singleChoiceOptions.add("${adapter.singleChoiceOptions[0]} 2")
        adapter.singleChoiceOptions.add("${adapter.singleChoiceOptions[0]} 3")
        adapter.singleChoiceOptions.add("${adapter.singleChoiceOptions[0]} 4")
    }
}
