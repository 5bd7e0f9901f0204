/*
 * Hands back the exception it was built with each time it is invoked.
 */
package com.nordara.onstation

internal class FailureExceptionProvider(private val exception: Exception) : () -> Exception{
    override fun invoke() = exception
}
