/*
 * Wraps an Exception in a function that returns it when invoked.
 */
package com.nordara.onstation.ui.map

class ContactsLoadError(private val e: Exception) : () -> Exception {
    override fun invoke(): Exception {
        return e
    }
}
