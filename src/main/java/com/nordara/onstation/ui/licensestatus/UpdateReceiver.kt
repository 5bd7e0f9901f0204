/*
 * Handles a broadcast by running on the fragment's UI coroutine scope: it first dismisses any open
 * license code dialog, then takes one of two paths chosen by the fragment's reset flag. Without
 * the flag, it shows a success toast and, if the intent carries a subscription ID, fetches that
 * license through a handler chain. With the flag, it reloads the user profile into the fragment's
 * license fields and shows a debug toast. It then navigates back and clears the flag. Any failed
 * fetch shows the fragment's refresh-failure toast.
 */
package com.nordara.onstation.ui.licensestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.nordara.onstation.toastSuccess
import com.nordara.onstation.network.AWSClient

import kotlinx.coroutines.launch

class UpdateReceiver(val fragment: LicenseStatusFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        fragment.uiScope.launch {

            fragment.licenseCodeDialog?.dismiss()

            if (!fragment.test_clickedResetLicense) {
                toastSuccess("You are now a licensed OnStation user!")
            } else {
                AWSClient.getInstance().getLoggedInUserProfileAWS({
                    // Null profile fields become empty strings, and the expiration is cleared
                    // before the views are refreshed.
                    fragment.licenseStatus = it.licenseStatus ?: ""
                    fragment.currentStatus = LicenseStatusFragment.getLicenseStatus(fragment.licenseStatus)
                    fragment.licenseOwnerEmail = it.email ?: ""
                    fragment.licenseOwnerFirstName = it.firstName ?: ""
                    fragment.licenseOwnerLastName = it.lastName ?: ""
                    fragment.licenseExpiration = ""

                    fragment.setLicenseStatusForViews()
                }, {
                    fragment.unableToRefreshToast()
                })
            }
            if (!fragment.test_clickedResetLicense) {
                intent?.getStringExtra("licenseSubscriptionID")?.let {
                    AWSClient.getInstance().getLicenseAWSByID(it, LicenseFetchHandler(UpdateLaunch(this@UpdateReceiver), this), {
                        fragment.unableToRefreshToast()
                    })
                }
            } else {
                // Debug reset of the user's license: report it and leave the screen
                fragment.uiScope.launch {
                    toastSuccess("DEBUG - Reset user license")
                    fragment.activity?.onBackPressed()
                }
                // Clearing the flag makes the next broadcast take the normal licensing path.
                fragment.test_clickedResetLicense = false

            }
        }
    }
}
