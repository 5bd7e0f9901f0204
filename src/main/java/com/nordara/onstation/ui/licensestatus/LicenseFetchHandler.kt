/*
 * Callback run with a LicenseAWS record. It then asks AWSClient for the logged-in user profile and
 * merges both into the fragment reached through outer.outer.fragment. On success, the profile's
 * status and the license's owner and expiry fields are copied in, with null mapped to empty
 * strings, and the views are refreshed. On failure, a refresh-error toast is shown.
 */
package com.nordara.onstation.ui.licensestatus

import com.nordara.onstation.data.dynamodb.LicenseAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope

internal class LicenseFetchHandler(
    private val outer: UpdateLaunch,
    private val launchScope: CoroutineScope
) : (LicenseAWS) -> Unit {
    override fun invoke(license: LicenseAWS) {
        AWSClient.getInstance()
            .getLoggedInUserProfileAWS(
                { profile: UserProfileAWS ->
                    outer.outer.fragment.licenseStatus = profile.licenseStatus ?: ""
                    // Derived from the licenseStatus set on the line above, so these two
                    // assignments must keep this order.
                    outer.outer.fragment.currentStatus =
                        LicenseStatusFragment.getLicenseStatus(
                            outer.outer.fragment.licenseStatus
                        )
                    outer.outer.fragment.licenseOwnerEmail = license.customerEmail ?: ""
                    outer.outer.fragment.licenseOwnerFirstName = license.firstName ?: ""
                    outer.outer.fragment.licenseOwnerLastName = license.lastName ?: ""
                    outer.outer.fragment.licenseExpiration = license.expirationDate ?: ""
                    // Called last so the views read every field set above.
                    outer.outer.fragment.setLicenseStatusForViews()
                },
                {
                    outer.outer.fragment.unableToRefreshToast()
                }
            )
    }
}
