/*
 * Click handler that first records the click in test_clickedResetLicense. It then fetches the
 * logged-in user profile, sets it to "unlicensed" with subscription ID "1", and saves it.
 */
package com.nordara.onstation.ui.licensestatus

import android.view.View
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import kotlinx.coroutines.launch

internal class ResetLicenseClickListener(
    private val fragment: LicenseStatusFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.test_clickedResetLicense = true
        AWSClient.getInstance().getLoggedInUserProfileAWS(
            { userProfile ->
                userProfile.apply {
                    licenseStatus = "unlicensed"
                    licenseSubscriptionID = "1"
                }
                AWSClient.getInstance().saveUserProfile(userProfile)
            },
            {
                // The failure callback launches the error toast in the fragment's uiScope.
                fragment.uiScope.launch {
                    toastError("Unable to reset user license")
                }
            }
        )
    }
}
