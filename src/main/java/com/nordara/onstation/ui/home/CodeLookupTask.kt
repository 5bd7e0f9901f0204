package com.nordara.onstation.ui.home

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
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
                            this[":code"] = AttributeValue().withS(enteredCode)
                        }
                )
        val scanResult = AWSClient.instance.getMapper().scan(ProjectAWS::class.java, filterExpression)
        scanResult?.let { projects ->
            if (projects.isNotEmpty()) {
                if(projects[0].isLicensedProject)
                    AWSClient.instance.getLoggedInUserProfileAWS(LicensedUserCallback(),UserNotFoundHandler::invoke)
                else outer.uiScope.launch(block = NotLicensedProjectBlock())
            } else {
                outer.uiScope.launch(block = NoLicenseBlock())
            }
        }
    }

    private inner class LicensedUserCallback() : (UserProfileAWS) -> Unit {
        override fun invoke(userProfileAWS: UserProfileAWS) {
            if (userProfileAWS.licenseStatus != "active" || userProfileAWS.hasTrialLicenseExpired) {
                AWSClient.instance.getLicenseAWSWithStatus(
                        status = "available",
                        licenseType = type ?: AccessLevel.FULL.value
                ) { licenses ->
                    for (li in licenses) {
                        if (li.isTrial) {
                            outer.uiScope.launch { toastError(TrialLicenseMessage()) }
                            break
                        }
                    }
                    updateUserLicense(outer, { outer.uiScope.launch { toastError(InvalidKey()) } })
                }
            }
            else {
                outer.uiScope.launch { toastError("Your account is Active") }
            }
        }

    }

}
