/*
 * Clears only the new-flag marker, leaving isNewChat as it was, then saves the user. The work runs
 * only when both arguments are non-null. The flag is checked for null but never read.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.updateNewFlagStatus(flagUser: FlagUserAWS?, flag: FlagModelAWS?) {
    flagUser?.let { user ->
        flag?.let {
            val flagUserUpdateJob = async(Dispatchers.Default) {
                // These prints run before the fields are overwritten, so they log the previous
                // seen times.
                println("chatlastseenbeforeupdate ****" + user.lastSeenDate)
                println("flaglastseen before update ****" + user.newFlagLastSeen)

                // One read of the clock means lastSeenDate and newFlagLastSeen hold the same
                // value.
                val currentTime = System.currentTimeMillis()
                user.lastSeenDate = currentTime

                println("chatlastseen dynamo ****" + currentTime)
                user.isNewFlag = "0"
                user.newFlagLastSeen = currentTime

                println("flag last seen should update in dynamo ****" + currentTime)
                AWSClient.getInstance().saveFlagUser(user)
            }
            // The caller resumes only after saveFlagUser returns, and any exception from the save
            // reaches the caller here.
            flagUserUpdateJob.await()
        }
    }
}

/**
 * Forwards unchanged to updateNewFlagStatus.
 */
internal suspend fun CoroutineScope.newFlagStatusUpdate(flagUser: FlagUserAWS?, flag: FlagModelAWS?) =
    updateNewFlagStatus(flagUser, flag)
