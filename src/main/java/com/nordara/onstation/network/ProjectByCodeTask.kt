package com.nordara.onstation.network

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.e

/**
 * Компонент содержит обратный вызов запроса Проекта по коду
 * Component witgn callback for Project named by code
 *
 * @param code Code of Project which is needed
 * @param success Handler collback for success load Project
 * @param error Handler collback error Project Loading
 */
class ProjectByCodeTask(
    private val code: Int,
    private val success: (project: ProjectAWS) -> Unit,
    private val error: () -> Unit
): Runnable {
    /**
     * Unlike the other tasks, the callbacks run on the thread that calls run, not on a UI scope.
     */
    override fun run() {
        try {
            val eav = mutableMapOf<String, AttributeValue>()
            // The code is compared as a string attribute, so 42 is matched as "42".
            eav[":code"] = AttributeValue().withS(code.toString())

            val scanExpression: DynamoDBScanExpression = DynamoDBScanExpression()
                .withFilterExpression("code = :code")
                .withExpressionAttributeValues(eav)

            val result = AWSClient.instance.mapper?.scan(ProjectAWS::class.java, scanExpression);
            // A null mapper skips both callbacks, since no exception is raised.
            result?.let {
                if (it.isNotEmpty()) {
                    val searchedProject = it[0]
                    success(searchedProject)
                } else {
                    error()
                }
            }
        } catch (ex: Exception) {
            // Any exception from the scan is logged, then reported through error.
            e { ex }
            error()
        }
    }

}
