package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient

/**
 * Loads flag users, project users and their profiles into the fragment with blocking scans, then
 * hands the list refresh to the UI thread.
 */
class LoadRelevantUsersAction(private val fragment: ContactsFragment) : () -> Unit {
    override fun invoke() {
        log(StartingThreadMessage)
        fragment.clearData()
        val vals = HashMap<String, AttributeValue>()
        // flagId is sent as a DynamoDB number (N), so only numeric flagId attributes can match.
        vals[":flagId"] = AttributeValue().withN(fragment.flagId.toString())
        val scan = DynamoDBScanExpression()
            .withFilterExpression("flagId = :flagId").withExpressionAttributeValues(vals)
        // With no mapper the scan is skipped, flagUsers stays null and nothing is added.
        val flagUsers: PaginatedScanList<FlagUserAWS>? = AWSClient.instance.mapper?.scan(
            FlagUserAWS::class.java, scan
        )
        if(flagUsers != null) {
            log(FlagUsersLoadedMessage(flagUsers))
            fragment.flagUsers.addAll (flagUsers)
            for(user: FlagUserAWS in fragment.flagUsers){
                // Keyed by email, so for a repeated email the map keeps the last user while the
                // list keeps all of them.
                fragment.flagUsersMap.put (user.email, user)
            }
        }

        val vals2 = HashMap<String, AttributeValue>()
        val val2 =  AttributeValue()
        // Throws if there is no current project; the code is matched as a string (S).
        val2.s = ProjectDao().getCurrentProject()!!.code.toString()
        vals2[":projectCode"] = val2
        val scan2 = DynamoDBScanExpression()
            .withFilterExpression("projectCode = :projectCode")
            .withExpressionAttributeValues(vals2)
        val projectUsers: PaginatedScanList<UserProjectAWS>? = AWSClient.instance.mapper?.scan(
            UserProjectAWS::class.java, scan2
        )
        if(projectUsers != null) {
            log(ProjectUsersLoadedMessage(projectUsers))
            fragment.projectUsers.addAll (projectUsers)
        }
        log(GettingUserDetailsMessage)
        // Runs one profile scan per project user.
        for(contact in fragment.projectUsers) {
            val vals3 = HashMap<String, AttributeValue>()
            val val3 =  AttributeValue()
            val3.s = contact.email
            vals3[":email"] = val3
            val scan3 = DynamoDBScanExpression()
                .withFilterExpression("email = :email")
                .withExpressionAttributeValues(vals3)
            val contact3: PaginatedScanList<UserProfileAWS>? = AWSClient.instance.mapper?.scan(
                UserProfileAWS::class.java, scan3
            )
            if (contact3 != null && !contact3.isEmpty()) {
                // Only the first matching profile is used, and one without an email is dropped.
                val agg =  contact3[0]
                agg.email?.let {
                    fragment.projectContacts.add(agg)
                    fragment.projectUserDetailsMap[it] = agg
                }
            }
        }
        // If the fragment has no activity, no UI update is posted.
        fragment.activity?.runOnUiThread(ContactsListsRefresher(fragment))
    }
}
