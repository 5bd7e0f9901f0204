/*
 * Function object that returns a fixed message about illegal argument exceptions with a graphics
 * overlay.
 */
package com.nordara.onstation.ui.map

internal object ArgErrorMessage : () -> String {
    override fun invoke() = "illegal arg exceptions with graphics overlay"
}
