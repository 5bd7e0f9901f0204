/*
 * On click, builds a bundle from the logged-in user's profile and opens the license status screen
 * with it. The profile lookup comes first. Then, depending on license state, either the license
 * record is fetched to add its owner and expiry, or the user's projects are fetched to decide a
 * project-only flag. A failure in any lookup shows an error toast and skips navigation.
 */
package com.nordara.onstation.ui.home

import android.os.Bundle
import android.view.View
import com.nordara.onstation.isUserLicensed
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.settings.SettingsFragment

internal class UserProfileClickListener(private val fragment: ProjectsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        AWSClient.instance.getLoggedInUserProfileAWS({ userProfileAWS ->
            val bundle = Bundle()
            bundle.putString(SettingsFragment.KEY_EMAIL, userProfileAWS.email)
            bundle.putString(SettingsFragment.KEY_FIRST_NAME, userProfileAWS.firstName)
            bundle.putString(SettingsFragment.KEY_LAST_NAME, userProfileAWS.lastName)
            bundle.putString(SettingsFragment.KEY_ORGANIZATION, userProfileAWS.organization)
            // A missing license status becomes an empty string, so the key is always present.
            bundle.putString("status", userProfileAWS.licenseStatus ?: "")

            val licenseId = userProfileAWS.licenseSubscriptionID
            // Without a license ID, the user goes straight to the status screen with profile
            // fields only.
            if (licenseId != null) {
                // An empty ID or an unlicensed user takes the projects path instead of the license
                // lookup.
                if (licenseId.isNotEmpty() && userProfileAWS.isUserLicensed()) {
                    AWSClient.instance.getLicenseAWSByID(licenseId, { licenseAWS ->
                        bundle.putString("expiration", licenseAWS.expirationDate ?: "")
                        bundle.putString("license_owner", licenseAWS.customerEmail ?: "")
                        bundle.putString("license_owner_first_name", licenseAWS.firstName ?: "")
                        bundle.putString("license_owner_last_name", licenseAWS.lastName ?: "")

                        fragment.goToLicenseStatusFragment(bundle)
                    }, {
                        toastError("Error retrieving user info, please try again")
                        log { "Unable to get user license to go to license fragment" }
                    })
                } else {
                    AWSClient.instance.getLoggedInUserProjects({ projectAWSS ->
                        if (projectAWSS.isNotEmpty() && fragment.projectsViewModel.checkIfAnyProjectsAdded()) {
                            bundle.putBoolean("is_user_project_only", true)
                            fragment.goToLicenseStatusFragment(bundle)
                        } else {
                            fragment.goToLicenseStatusFragment(bundle)
                        }
                    }, {
                        toastError("Error retrieving user info, please try again ")
                        log { "Unable to get user projects to go to license fragment" }
                    })
                }
            } else {
                fragment.goToLicenseStatusFragment(bundle)
            }
        }, {
            toastError("User information not found")
        })
    }
}
