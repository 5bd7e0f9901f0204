/*
 * Function object that returns the IllegalArgumentException it was built with, just as
 * ArgErrorSupplier does.
 */
package com.nordara.onstation.ui.map

internal class OverlayArgSupplier(private val ex: IllegalArgumentException) :
    () -> IllegalArgumentException {
    override fun invoke(): IllegalArgumentException {
        return ex
    }

}
