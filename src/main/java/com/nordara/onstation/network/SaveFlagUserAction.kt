/*
 * Saves a flag user record through the client's mapper, then sends a local saveFlagUser broadcast
 * so listeners inside the app can react. The record is logged as JSON before the save, and its ID
 * and last-seen values are printed afterwards.
 */
package com.nordara.onstation.network

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.nordara.onstation.App
import com.nordara.onstation.e
import com.nordara.onstation.gson
import com.nordara.onstation.log
import com.nordara.onstation.data.dynamodb.FlagUserAWS

class SaveFlagUserAction(private val client: AWSClient, private val flagUser: FlagUserAWS) :
    () -> Unit {
    override fun invoke() {
        try {
            log { "${gson.toJson(flagUser)}" }
            client.mapper.save(flagUser)
            val intent = Intent("saveFlagUser")
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(intent)

            println("**** flaguser id ${flagUser.flagUserId}")
            println("save flag user chat last seen saved value in dynamo ****${flagUser.lastSeenDate}")
            println("save flag user flag last seen saved value in dynamo ****${flagUser.newFlagLastSeen}")

        } catch (e: Exception) {
            // A failure in the save or the broadcast goes to the error logger, so no broadcast is
            // sent when the save throws.
            e { e }
        }
    }
}
