package com.nordara.onstation.network

import com.nordara.onstation.data.dynamodb.UserProfileAWS
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Saves the profile, then reports success on the UI scope after a short delay
 */
class RevokeTrialLicenseSaveTask(
    private val client: AWSClient,
    private val success: () -> Unit,
    private val profile: UserProfileAWS
) {
    fun run() {
        // Save blocks the caller and throws if the mapper is null, so success is never scheduled.
        client.mapper!!.save(profile)
        client.uiScope.launch {
            // Success runs 200 ms after the save returns.
            delay(200)
            success()
        }
    }

}
