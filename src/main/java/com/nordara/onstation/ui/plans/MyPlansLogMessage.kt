/*
 * Returns the fixed text "my plans" when invoked as a no-argument function.
 */
package com.nordara.onstation.ui.plans

internal object MyPlansLogMessage : () -> String {
    override fun invoke() = "my plans"
}
