/*
 * Wraps a blocking user scan as a Runnable for a worker thread, then passes the active users to
 * ChatFragment.getUserProfilesForEachFlagUser.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.network.AWSClient

internal fun getFlagUsersRunnable(expression: DynamoDBScanExpression, fragment: ChatFragment): Runnable =
    ChatFlagUsersRunnable(expression, fragment)

/**
 * Scans the flag's users (a blocking call, run on an IO thread) and hands the active ones to the
 * chat header.
 */
internal class ChatFlagUsersRunnable(
    private val expression: DynamoDBScanExpression,
    private val fragment: ChatFragment
) : Runnable {
    override fun run() {
        val flagUsers = AWSClient.instance.getMapper().scan(FlagUserAWS::class.java, expression)
        // The filter builds a new mutable list, so the callee gets its own copy of the scan
        // result.
        fragment.getUserProfilesForEachFlagUser(flagUsers.filter { it.active }.toMutableList())
    }
}
