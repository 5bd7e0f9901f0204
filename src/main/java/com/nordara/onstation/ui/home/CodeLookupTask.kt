/*
 * Scans ProjectAWS records for one whose code attribute equals the entered code, and the first
 * match decides what happens next. A licensed project starts a fetch of the logged-in user's
 * profile, with UserProfileLicenseHandler on success and UserNotFoundHandler on failure. An
 * unlicensed project launches the download action, and an empty result launches the not-found
 * action. The scan runs on whichever thread calls run, while those two actions are launched on the
 * fragment's uiScope.
 */
package com.nordara.onstation.ui.home

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Looks up the project matching the entered code; nothing happens when no mapper is available.
class CodeLookupTask(
        private val enteredCode: String,
        private val outer: ProjectsFragment,
        private val type: Int?
): Runnable {
    override fun run() {
        val filterExpression = DynamoDBScanExpression()
                .withFilterExpression("code = :code")
                .withExpressionAttributeValues(
                        HashMap<String, AttributeValue>().apply {
                            // The ":code" placeholder is bound to the entered code as a string
                            // attribute, so the filter matches only exact string equality.
                            this[":code"] = AttributeValue().withS(enteredCode)
                        }
                )
        val scanResult = AWSClient.instance.getMapper().scan(ProjectAWS::class.java, filterExpression)
        scanResult?.let { projects ->
            if (projects.isNotEmpty()) {
                // Only the first scanned match is checked, and any other projects sharing the same
                // code are ignored.
                if(projects[0].isLicensedProject())
                    AWSClient.instance.getLoggedInUserProfileAWS(UserProfileLicenseHandler(outer, enteredCode),UserNotFoundHandler::invoke)
                else outer.uiScope.launch(block = NotLicensedProjectBlock())
            } else {
                outer.uiScope.launch(block = ProjectNotFoundBlock())
            }
        }
    }

    /**
     * The project is not licensed: ask the user to download it.
     */
    private fun NotLicensedProjectBlock(): suspend CoroutineScope.() -> Unit = {
        EnteredCodeDownloadAction(outer, enteredCode).run()
    }

    /**
     * No project has the entered code.
     */
    private fun ProjectNotFoundBlock(): suspend CoroutineScope.() -> Unit = {
        EnteredCodeNotFoundAction(enteredCode).run()
    }

}
