/*
 * Returns a fixed prefix followed directly by the given text.
 */
package com.nordara.onstation.ui.map

class SetDialogTextMessage(private val text: String) : () -> String {
    override fun invoke(): String {
        return "setting dialog text to " + text
    }
}
