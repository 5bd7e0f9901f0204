/*
 * Function object that returns the exception it was built with, which may be null.
 */
package com.nordara.onstation.ui.home

internal class ExceptionProvider(private val ex: Exception?) : () -> Exception? {
    override fun invoke(): Exception? {
        return ex
    }
}
