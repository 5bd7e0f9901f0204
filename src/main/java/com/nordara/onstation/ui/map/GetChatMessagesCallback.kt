/*
 * Handles a chat history response in four steps. It collects the sender ids, scans user profiles
 * by email for each one, and replaces MapFragment's shared kUserDetails map with the results. It
 * then either builds the chat list or hides the callout's progress bar, depending on
 * fragment.onChat.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.widget.ProgressBar
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.network.AWSClient

class GetChatMessagesCallback(
    private val fragment: MapFragment,
    private val content: View,
    private val calloutId: Int
) : MessageHistory.Callback() {
    override fun handleResponse(messages: List<Message>?) {
        // A null response does nothing, so the progress bar stays as it was.
        if (messages != null) {
            val list = mutableListOf<String>()
            for (message in messages) {
                // Senders with a null id are skipped. Repeated ids stay in the list, so the same
                // email is scanned once per message.
                message.senderId?.let { list.add(it) }
            }
            val kUserDetails = HashMap<String, UserProfileAWS>()
            for (userString in list) {
                val eav = HashMap<String, AttributeValue>()
                eav[":email"] = AttributeValue().withS(userString)
                val scanExpression = DynamoDBScanExpression()
                    .withFilterExpression("email = :email")
                    .withExpressionAttributeValues(eav)
                // Each scan runs synchronously inside handleResponse, one scan per listed sender.
                val res = AWSClient.getInstance().mapper?.scan(
                    UserProfileAWS::class.java,
                    scanExpression
                )
                if (res != null) {
                    for (user in res) {
                        // Profiles are keyed by email, so a duplicate replaces the earlier entry.
                        // A null email throws.
                        kUserDetails[user.email!!] = user
                    }
                }
            }
            // The shared map is cleared and then refilled, so readers in between see it empty.
            MapFragment.kUserDetails.clear()
            MapFragment.kUserDetails.putAll(kUserDetails)
            if (fragment.onChat){
                // setupChatsList receives the local map, which has the same contents as the shared
                // map.
                fragment.setupChatsList(messages.toMutableList(), content, kUserDetails, calloutId)
            } else {
                // In the non-chat case, only the progress bar is hidden, on the UI thread.
                fragment.activity?.runOnUiThread {
                    content.findViewById<ProgressBar>(R.id.callout_progress_bar).visibility =
                        View.GONE
                }
            }
        }
    }
}
