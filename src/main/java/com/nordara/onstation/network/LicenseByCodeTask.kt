/*
 * Looks up a license by its code with a filtered DynamoDB scan and reports the result through
 * callbacks launched on the client's UI scope.
 */
package com.nordara.onstation.network

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.dynamodb.LicenseAWS
import kotlinx.coroutines.launch

class LicenseByCodeTask(
    private val client: AWSClient
  , private val licenseCode: String
  , private val onSuccess:(LicenseAWS) -> Unit
  , private val onError:() -> Unit
) : Runnable{
    override fun run() {
        val feed = HashMap<String, AttributeValue>()
        feed.put(":licenseCode", AttributeValue().withS(licenseCode))

        val scanExpression = DynamoDBScanExpression()
            .withFilterExpression("licenseCode = :licenseCode")
            .withExpressionAttributeValues(feed)

        // The scan blocks the thread that calls run, and it goes through the shared AWSClient
        // instance rather than the injected client.
        val licenseList = AWSClient.getInstance().mapper?.scan(LicenseAWS::class.java, scanExpression)

        // When the mapper is null, neither callback runs.
        if (licenseList != null)
        {
           if (licenseList.isNotEmpty())
           {
               // If several licenses share the code, only the first one returned is passed on.
               val licenseAWS = licenseList[0]
               client.uiScope.launch { onSuccess(licenseAWS) }
           }
           else { client.uiScope.launch { onError() } }
        }
    }
}
