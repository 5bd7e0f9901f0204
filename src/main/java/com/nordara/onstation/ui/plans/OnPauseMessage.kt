/*
 * Returns the fixed text "onPause" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object OnPauseMessage : () -> String {
    override fun invoke() = "onPause"
}
