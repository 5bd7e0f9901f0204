/*
 * Function object that returns one fixed message string when invoked.
 */
package com.nordara.onstation.ui.map

object ExceptionGettingContactsMessage : () -> String {
    override fun invoke(): String {
        return "exception getting contacts"
    }
}
