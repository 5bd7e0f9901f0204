/*
 * Returns the fixed text "onViewCreated" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object OnViewCreatedMessage : () -> String {
    override fun invoke() = "onViewCreated"
}
