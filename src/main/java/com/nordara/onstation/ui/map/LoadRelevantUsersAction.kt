/*
 * Rebuilds the fragment's contact data from DynamoDB scans, then posts a list refresh to the UI
 * thread. It first gathers the flag's users into a list and an email-keyed map. It then gathers
 * the current project's user links. Finally it scans one profile per linked user into a list and
 * an email-keyed map, and all of these are held in the fragment's collections.
 */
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

class LoadRelevantUsersAction(private val fragment: ContactsFragment) : () -> Unit {
    override fun invoke() {
        log(StartingThreadMessage)
        // Runs before any scan; every later step only appends to the fragment's collections.
        fragment.clearData()
        val flagIdValues = HashMap<String, AttributeValue>()
        // flagId goes out as a number attribute holding its decimal text, e.g. 42 becomes N "42".
        flagIdValues[":flagId"] = AttributeValue().withN(fragment.flagId.toString())
        val flagUsersScan = DynamoDBScanExpression()
            .withFilterExpression("flagId = :flagId").withExpressionAttributeValues(flagIdValues)
        // With no mapper the result is null, and the flag step adds nothing.
        val flagUsers: PaginatedScanList<FlagUserAWS>? = AWSClient.instance.mapper?.scan(
            FlagUserAWS::class.java, flagUsersScan
        )
        if(flagUsers != null) {
            log(FlagUsersLoadedMessage(flagUsers))
            fragment.flagUsers.addAll (flagUsers)
            // If two flag users share an email, the later one stays in the map.
            for(user: FlagUserAWS in fragment.flagUsers){
                fragment.flagUsersMap.put (user.email, user)
            }
        }

        val projectCodeValues = HashMap<String, AttributeValue>()
        val projectCodeValue =  AttributeValue()
        // A current project is required; the !! throws when none is set.
        projectCodeValue.s = ProjectDao().getCurrentProject()!!.code.toString()
        projectCodeValues[":projectCode"] = projectCodeValue
        val projectUsersScan = DynamoDBScanExpression()
            .withFilterExpression("projectCode = :projectCode")
            .withExpressionAttributeValues(projectCodeValues)
        val projectUsers: PaginatedScanList<UserProjectAWS>? = AWSClient.instance.mapper?.scan(
            UserProjectAWS::class.java, projectUsersScan
        )
        if(projectUsers != null) {
            log(ProjectUsersLoadedMessage(projectUsers))
            fragment.projectUsers.addAll (projectUsers)
        }
        log(GettingUserDetailsMessage)
        // One profile scan per project user, so a project with 5 users costs 7 scans in all.
        for(contact in fragment.projectUsers) {
            val emailValues = HashMap<String, AttributeValue>()
            val emailValue =  AttributeValue()
            emailValue.s = contact.email
            emailValues[":email"] = emailValue
            val profileScan = DynamoDBScanExpression()
                .withFilterExpression("email = :email")
                .withExpressionAttributeValues(emailValues)
            val profiles: PaginatedScanList<UserProfileAWS>? = AWSClient.instance.mapper?.scan(
                UserProfileAWS::class.java, profileScan
            )
            // Only the first profile for an email is kept; users without any profile are skipped.
            if (profiles != null && !profiles.isEmpty()) {
                val profile =  profiles[0]
                profile.email?.let {
                    fragment.projectContacts.add(profile)
                    fragment.projectUserDetailsMap[it] = profile
                }
            }
        }
        // If the fragment has no activity, no refresh is posted.
        fragment.activity?.runOnUiThread(ContactsListsRefresher(fragment))
    }
}
