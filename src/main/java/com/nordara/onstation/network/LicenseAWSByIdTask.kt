package com.nordara.onstation.network

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.dynamodb.LicenseAWS
import kotlinx.coroutines.launch

typealias GetLicenseAWSById = LicenseAWSByIdTask

/**
 * Компонент содержит обратный вызов загрузки данных конкретной лицензии User
 * Callback component for loading specific license User data
 *
 * @param client AWS Service, bridgend
 * @param subscriptionID ID of license which is asked
 * @param success Handler collback for success downloading license
 * @param error Handler collback for calling in case of error downloading license
 */
class LicenseAWSByIdTask(
    private val client: AWSClient,
    private val subscriptionID: String,
    private val success: (license: LicenseAWS) -> Unit,
    private val error: () -> Unit
): Runnable {
    // The callbacks as GetLicenseAWSByIdSuccess and GetLicenseAWSByIdError call them.
    val onSuccess get() = success
    val onError get() = error

    /**
     * Runs on the calling thread and blocks it for the scan. Both callbacks are posted to
     * client.uiScope instead.
     */
    override fun run() {
        val eav = mutableMapOf<String, AttributeValue>()
        eav[":subscriptionID"] = AttributeValue().withS(subscriptionID)

        val scanExpression: DynamoDBScanExpression = DynamoDBScanExpression()
            .withFilterExpression("subscriptionID = :subscriptionID")
            .withExpressionAttributeValues(eav)

        // A null mapper leaves the result null, so neither success nor error is called.
        val result = AWSClient.instance.mapper?.scan(LicenseAWS::class.java, scanExpression);
        result?.let {
            if (it.isNotEmpty()) {
                // If several licenses share the ID, only the first one returned is passed on.
                val searchedProductCode = it[0]
                client.uiScope.launch {
                    success(searchedProductCode)
                }
            } else {
                client.uiScope.launch {
                    error()
                }
            }
        }
    }
}
