/*
 * A lambda object that returns the fixed message for leaving delete mode.
 */
package com.nordara.onstation.ui.plans

object DisableDeleteModeMessage : () -> Any {
    override operator fun invoke() = "disable delete mode"
}
