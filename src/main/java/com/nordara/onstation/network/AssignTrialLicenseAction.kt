/*
 * Fetches the logged-in user's profile, marks it as a trial license stamped with a start date,
 * records that date in shared preferences and saves the profile. A failed profile fetch shows an
 * error toast on the UI scope instead of calling onSuccess.
 */
package com.nordara.onstation.network

import com.nordara.onstation.App
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.toastError
import com.nordara.onstation.utils.TrialLicense
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import kotlinx.coroutines.launch

class AssignTrialLicenseAction(
    private val client: AWSClient,
    private val onSuccess: () -> Unit
): Runnable {
    override fun run() {
        client.getLoggedInUserProfileAWS(
            {user: UserProfileAWS ->
                user.licenseSubscriptionID      = "169yKgS8zEk1tmWG"
                user.licenseStatus              = "trial"
                user.trialDate                  = TrialLicense.getTrialStartDateinString()
                val trialDateLoal = user.trialDate
                // The date is stored locally before the remote save starts, so it stays in
                // preferences even if that save later fails.
                SharedPrefUtils.saveData(App.ctx,"trialDateFromDynamo",trialDateLoal)
                // The save runs on the network scope; onSuccess is posted to the UI scope after it returns.
                client.networkScope.launch {
                    client.mapper.save(user)
                    client.uiScope.launch { onSuccess() }
                }
            },
            {
                client.uiScope.launch {
                    toastError("Unable to add trial license")
                }
            }
        )
    }
}
