/*
 * Wraps an already caught exception as a function that returns it.
 */
package com.nordara.onstation.ui.map

internal class ExceptionProvider(private val e: Exception): (() -> java.lang.Exception) {
    override fun invoke() = e
}
