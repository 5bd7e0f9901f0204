/*
 * Returns the fixed text "onStop" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object OnStopMessage : () -> String {
    override fun invoke() = "onStop"
}
