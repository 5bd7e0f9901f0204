package com.nordara.onstation.network

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.stringRes
import kotlinx.coroutines.launch

/**
 * Компонент содержит обратный вызов загрузки данных Проектов User
 * Callback component for User Projects data loading
 *
 * @param client AWS Service, bridgend
 * @param success Handler collback for getting Projects
 * @param error Handler collback for a failed scan
 */
class LoggedInUserProjectsTask(
    private val client: AWSClient,
    private val success: (projects: ArrayList<UserProjectAWS>) -> Unit,
    private val error: () -> Unit
): Runnable {
    /**
     * A failed scan calls error on the UI scope. A null mapper gives no call at all, and an empty
     * match still reaches success.
     */
    override fun run() {
        val email = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))

        val eav = mutableMapOf<String, AttributeValue>()
        eav[":email"] = AttributeValue().withS(email)

        val scanExpression: DynamoDBScanExpression = DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(eav)

        // Every page of the scan is loaded here, on the network thread, not on the UI scope.
        val result = try {
            AWSClient.instance.mapper?.scan(UserProjectAWS::class.java, scanExpression)?.let { ArrayList(it) }
        } catch (exception: Exception) {
            client.uiScope.launch { error() }
            return
        }
        result?.let { userProjectsList ->
            client.uiScope.launch {
                // The scan result is copied into an ArrayList because success takes that type. An
                // empty result gives an empty list.
                val resultCollection = ArrayList<UserProjectAWS>()
                resultCollection.addAll(userProjectsList)
                success(resultCollection)
            }
        }
    }
}
