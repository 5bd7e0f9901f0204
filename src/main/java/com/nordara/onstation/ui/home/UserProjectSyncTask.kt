/*
 * Makes sure the user has a DynamoDB user-project row for the given project that holds this
 * device's messaging token. A scan finds the rows that match the project code and the email from
 * the user-details map. If rows exist, each one whose token differs is rewritten with the current
 * token. If none exist, a new row is written. The token is fetched asynchronously, so all writes
 * happen in completion listeners after run has returned.
 */
package com.nordara.onstation.ui.home

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.ui.settings.SettingsFragment

internal class UserProjectSyncTask(
    private val project: Project,
    private val userDetailsMap: Map<String, Any?>
) : Runnable {
    override fun run() {
        val attributes = HashMap<String, AttributeValue?>()
        // The code is stored as a string attribute, so the filter compares strings, not numbers.
        attributes[":projectCode"] = AttributeValue().withS(project.code.toString())
        attributes[":email"] = AttributeValue().withS(userDetailsMap[SettingsFragment.KEY_EMAIL] as String?)

        val scanExpression = DynamoDBScanExpression()
            .withFilterExpression("projectCode = :projectCode and email = :email")
            .withExpressionAttributeValues(attributes)

        // A scan reads items and then applies the filter to each one, rather than using a key
        // lookup.
        val userProjectsLoaded = AWSClient.instance.getMapper().scan(
            UserProjectAWS::class.java,
            scanExpression
        )

        // A null scan result leads to no writes at all.
        if (userProjectsLoaded != null) {
            if (userProjectsLoaded.isNotEmpty()) {
                log { "user is already on project, userproject size: ${userProjectsLoaded.size}" }
                val instance = FirebaseMessaging.getInstance()
                // The loop runs later on the token task's callback, not inside run.
                instance.token.addOnCompleteListener{
                    // Without a token (the task failed) the stored tokens stay as they are.
                    if (it.isSuccessful) for(userProject in userProjectsLoaded) {
                        // Only rows with a stale token are rewritten, so a repeat sync with an
                        // unchanged token writes nothing.
                        if (userProject.deviceToken != it.result.toString()
                        ) {
                            log { "changing token of user project, ${Gson().toJson(userProject)}" }
                            userProject.deviceToken = it.result.toString()
                            AWSClient.instance.addUserToProject(userProject)
                        }
                    }
                }
            } else {
                log { "user is not on project, adding" }
                val instance = FirebaseMessaging.getInstance()

                // This listener writes the row whether or not the token fetch succeeded.
                instance.token.addOnCompleteListener{
                    AWSClient.instance.addUserToProject(
                        UserProjectAWS(
                            System.currentTimeMillis().toString(),
                            userDetailsMap[SettingsFragment.KEY_EMAIL]!! as String,
                            project.code.toString(),
                            project.fullName,
                            // Without a token the row is added with none; a later sync sets it.
                            if (it.isSuccessful) it.result.toString() else null
                        )
                    )
                }

            }
        }
    }
}
