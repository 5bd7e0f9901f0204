/*
 * Returns the fixed text "was on project plans true" when invoked.
 */
package com.nordara.onstation.ui.plans

internal object WasOnProjectPlansTrueMessage : () -> String {
    override fun invoke() = "was on project plans true"
}
