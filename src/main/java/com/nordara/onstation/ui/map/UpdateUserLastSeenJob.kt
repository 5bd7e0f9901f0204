/*
 * Stamps the flag user's last-seen date with the current epoch milliseconds, then saves the user
 * through AWSClient.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient

class UpdateUserLastSeenJob(private val user: FlagUserAWS) {
    suspend fun run() {
        user.lastSeenDate = System.currentTimeMillis()
        AWSClient.instance.saveFlagUser(user)
    }
}

internal suspend fun updateUserLastSeenJob(user: FlagUserAWS) = UpdateUserLastSeenJob(user).run()
