/*
 * Fixed log text, supplied as a function for lazy logging.
 */
package com.nordara.onstation.ui.map

internal object StartingThreadMessage : () -> String {
    override fun invoke(): String {
        return "starting thread"
    }
}
