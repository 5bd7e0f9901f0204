/*
 * Wraps an exception so that invoking this object returns it unchanged.
 */
package com.nordara.onstation.network

class RevokeTrialLicenseException(private val e: Exception) :
    () -> Exception {
    override fun invoke(): Exception {
        return e
    }
}
