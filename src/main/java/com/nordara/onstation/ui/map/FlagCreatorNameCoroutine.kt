/*
 * Looks up the profile of a flag's creator by email and writes the creator's first and last name
 * into the flag callout view. The lookup runs on the fragment's default dispatcher, and the text
 * update is posted to the UI thread.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.widget.TextView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadFlagCreatorName(fragment: MapFragment,flagModel: FlagModelAWS, flagCalloutView: View) {
    // The async block is awaited at once, so the caller suspends until the scan finishes. The
    // posted UI update may still run after this returns.
    async(fragment.defaultDispatcher) {
        val eav = HashMap<String, AttributeValue>()
        // The creator email is forced non-null, so a flag with a null createdBy throws here.
        eav[":email"] = AttributeValue().withS(flagModel.createdBy!!)
        val scanExpression = DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(eav)
        // If the mapper is null, res is null and nothing is shown.
        val res = AWSClient.instance.mapper?.scan(
            UserProfileAWS::class.java,
            scanExpression
        )
        if (res != null) {
            if (res.isNotEmpty()) {
                // Only the first matching profile is used, and any others are ignored.
                val userProfile = res[0]

                // If the fragment has no activity, the name is never written.
                fragment.activity?.runOnUiThread {
                    flagCalloutView.findViewById<TextView>(R.id.created_by_value).text =
                        userProfile.firstName + " " + userProfile.lastName
                }

            }
        }
    }.await()
}
