/*
 * A lambda object that returns the fixed message for entering delete mode.
 */
package com.nordara.onstation.ui.plans

object EnableDeleteModeMessage : () -> Any {
    override operator fun invoke() = "enable delete mode"
}
