/*
 * Calls the given error callback at once, inline, inside the receiver coroutine scope.
 */
package com.nordara.onstation.network

import kotlinx.coroutines.CoroutineScope

suspend inline fun CoroutineScope.revokeTrialLicenseError(error: () -> Unit) {
    error()
}
