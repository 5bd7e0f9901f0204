/*
 * Returns the fixed text "onDestroy" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object OnDestroyMessage : () -> String {
    override fun invoke() = "onDestroy"
}
