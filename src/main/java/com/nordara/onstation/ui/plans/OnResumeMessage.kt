/*
 * Returns the fixed text "onResume" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object OnResumeMessage : () -> String {
    override fun invoke() = "onResume"
}
