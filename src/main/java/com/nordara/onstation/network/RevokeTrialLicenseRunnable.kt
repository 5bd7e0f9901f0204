/*
 * Revokes a trial license by loading the logged-in user's profile, clearing its subscription ID
 * and setting its status to trial_expired; a failed load is only logged.
 */
package com.nordara.onstation.network

import com.nordara.onstation.log
import kotlinx.coroutines.launch

class RevokeTrialLicenseRunnable(
    private val client: AWSClient,
    private val success: () -> Unit
) : Runnable {

    override fun run() {
        client.getLoggedInUserProfileAWS({
            it.licenseSubscriptionID = ""
            it.licenseStatus = "trial_expired"

            // The save runs on the network scope, and success is posted to the UI scope only after
            // the save returns.
            client.networkScope.launch {
                client.mapper.save(it)
                client.uiScope.launch { success() }
            }
        },
            {
                log { "Unable to remove trial license" }
            })
    }
}
