/*
 * Fixed message that MapViewModel.clearData passes to log before resetting its state.
 */
package com.nordara.onstation.ui.map

internal object ClearDataMessage : () -> String {
    override fun invoke(): String = "clearing map viewmodel"
}
