/*
 * Returns the fixed text "was on project plans not null" when invoked.
 */
package com.nordara.onstation.ui.plans

internal object WasOnProjectPlansNotNullMessage : () -> String {
    override fun invoke() = "was on project plans not null"
}
