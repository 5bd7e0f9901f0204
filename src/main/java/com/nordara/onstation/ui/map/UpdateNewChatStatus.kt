/*
 * Clears a flag user's new-flag and new-chat markers, stamps both seen times with one timestamp,
 * and saves the user through the shared AWSClient on Dispatchers.Default. A null user skips all of
 * this.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.updateNewChatStatus(flagUser: FlagUserAWS?) {
    flagUser?.let { user ->
        val flagUserUpdateJob = async(Dispatchers.Default) {
            // Clear both the new-flag and new-chat markers and stamp them as seen now
            val currentTime = System.currentTimeMillis()
            user.isNewFlag = "0"
            user.isNewChat = "0"
            user.lastSeenDate = currentTime
            user.newFlagLastSeen = currentTime
            AWSClient.getInstance().saveFlagUser(user)
        }
        // Awaiting suspends the caller until the save finishes and rethrows any exception the save
        // threw.
        flagUserUpdateJob.await()
    }
}

/**
 * Forwards unchanged, so both names behave the same.
 */
internal suspend fun CoroutineScope.newChatStatusUpdate(flagUser: FlagUserAWS?) = updateNewChatStatus(flagUser)
