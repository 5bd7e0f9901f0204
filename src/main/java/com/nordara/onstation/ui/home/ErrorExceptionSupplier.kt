/*
 * Wraps one exception and hands that same instance back on every invocation.
 */
package com.nordara.onstation.ui.home

internal class ErrorExceptionSupplier(private val exception: Exception): () -> Exception {
    override fun invoke(): Exception = exception
}
