package com.nordara.onstation.network

/**
 * Компонент-помощник для передачи ошибки типа Exception
 * Helper component for passing Exceptions with Error
 *
 * @param exception As Exception data
 */
class LoggedInUserProjectsExceptionProvider(private val exception: Exception): () -> Exception {
    /**
     * Returns the same exception instance on every call.
     */
    override fun invoke(): Exception {
        return exception
    }
}
