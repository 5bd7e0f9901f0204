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
 */
class LoggedInUserProjectsTask(
    private val client: AWSClient,
    private val success: (projects: ArrayList<UserProjectAWS>) -> Unit
): Runnable {
    /**
     * There is no error callback. A null mapper gives no call at all, and an empty match still
     * reaches success.
     */
    override fun run() {
        val email = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))

        val eav = mutableMapOf<String, AttributeValue>()
        eav[":email"] = AttributeValue().withS(email)

        val scanExpression: DynamoDBScanExpression = DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(eav)

        val result = AWSClient.instance.mapper?.scan(UserProjectAWS::class.java, scanExpression);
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
