package com.nordara.onstation.network

/**
 * Each handle call runs onError again; nothing guards against repeated calls.
 */
class AssignTrialLicenseErrorHandler(private val onError: () -> Unit)
{
    /**
     * Invokes the error callback of the trial license assignment
     */
    fun handle() { onError() }
}
