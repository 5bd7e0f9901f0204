/*
 * Function object that returns one fixed message string when invoked.
 */
package com.nordara.onstation.ui.map

object InContactsFragmentMessage : () -> String {
    override fun invoke(): String {
        return "in contacts fragment"
    }
}
