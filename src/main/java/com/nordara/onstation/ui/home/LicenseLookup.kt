/*
 * Redeems a license code by fetching the license by that code. If quantity remains, it updates and
 * saves the assigned quantity, then links the logged-in user profile to the license's subscription
 * and marks it active. An exhausted license, an unknown code or a failed profile fetch each toast
 * their own error on the fragment's uiScope.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.lookupLicense(
        enteredCode: String,
        outer: ProjectsFragment,
        type: Int?,
) {
    AWSClient.instance.getLicenseAWSByCode(
            enteredCode,
            { license ->
                if (license.hasAnyQuantityRemaining()) {
                    // The license is saved before the profile is fetched, so a failed profile
                    // fetch leaves the updated quantity saved.
                    license.updateAssignedQuantity()
                    AWSClient.instance.saveLicense(license)
                    AWSClient.instance.getLoggedInUserProfileAWS({ user ->
                        user.licenseSubscriptionID = license.subscriptionID
                        user.licenseStatus = "active"
                        AWSClient.instance.saveUserProfile(user)
                    }, {
                        outer.uiScope.launch {
                            toastError("Unable to update user profile")
                        }
                    })
                } else {
                    outer.uiScope.launch {
                        toastError("There are no more licenses available for this code")
                    }
                }
            },
            {
                outer.uiScope.launch {
                    toastError("Invalid code - please check and try again")

                }
            }
    )
}
