/*
 * Records the latest chat message on the fragment's flag. It reads the user's first name from
 * cached user details, copies the last message text, time and type kept on ChatFragment into the
 * flag, and saves the flag through AWSClient on the default dispatcher, awaiting the save.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.nordara.onstation.App
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.getCurrentUserCachedDetails
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.ui.settings.SettingsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UpdateUserLastMessageTask(private val chatFragment: ChatFragment) {
    suspend fun run(scope: CoroutineScope) {
        var firstName: String?
        val tinyDB = TinyDB(App.ctx)
        val employeeAWS = tinyDB.getCurrentUserCachedDetails()
        val awsAttributes: CognitoUserAttributes = employeeAWS.attributes
        firstName = awsAttributes.attributes[SettingsFragment.KEY_FIRST_NAME]

        val kFlag = chatFragment.kFlag
        // With no flag set, nothing is copied or saved.
        if (kFlag != null) {
            val chatMessageSentJob =
                scope.async(Dispatchers.Default) {
                    // A first name F and message M are stored as "F - M". lastMessageType must be
                    // set, or the !! throws inside the job and await rethrows it.
                    kFlag.lastChatMsg = "$firstName - " + ChatFragment.lastMessageInChat
                    kFlag.lastChatSentDate = ChatFragment.lastMessageTime
                    kFlag.lastChatType = ChatFragment.lastMessageType!!
                    AWSClient.instance.saveFlag(kFlag)
                }
            chatMessageSentJob.await()
        }
    }
}

internal suspend fun CoroutineScope.updateUserLastMessageJob(fragment: ChatFragment) =
    UpdateUserLastMessageTask(fragment).run(this)
