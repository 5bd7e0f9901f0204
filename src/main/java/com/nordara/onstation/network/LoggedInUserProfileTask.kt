/*
 * Finds the logged-in user's profile by scanning the profile table for the email stored under the
 * logged_in_user key. The first match goes to success and an empty result goes to error, both
 * launched on client.uiScope. A null mapper means neither callback runs.
 */
package com.nordara.onstation.network

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.stringRes
import kotlinx.coroutines.launch

/**
 * Callback component for loading the profile of the logged in user
 */
class LoggedInUserProfileTask(
    private val client: AWSClient,
    private val success: (profile: UserProfileAWS) -> Unit,
    private val error: () -> Unit
): Runnable {
    override fun run() {
        val email =  TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))

        val eav = mutableMapOf<String, AttributeValue>()
        // The placeholder name must match the ":email" token in the filter expression below.
        eav[":email"] = AttributeValue().withS(email)

        val scanExpression: DynamoDBScanExpression = DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(eav)

        val result = AWSClient.instance.mapper?.scan(UserProfileAWS::class.java, scanExpression);
        result?.let {
            if (it.isNotEmpty()) {
                // When several profiles share the email, the scan's order decides which one is
                // passed on.
                val searchedProfile = it[0]
                client.uiScope.launch {
                    success(searchedProfile)
                }
            } else {
                client.uiScope.launch {
                    error()
                }
            }
        }
    }
}
