/*
 * Decides, from a fetched user profile, how the project with the entered code may be downloaded.
 * An unlicensed user with no added projects, and with a trial either available or still valid, is
 * offered the trial path. A licensed user gets the normal download, and anyone else sees an error
 * toast.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.isUserLicensed
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.utils.TrialLicense

class UserProfileLicenseHandler(
        private val fragment: ProjectsFragment,
        private val enteredCode: String
) : (UserProfileAWS) -> Unit {

    override operator fun invoke(userProfileAWS: UserProfileAWS) {
        log {
            "\nuser not licensed: ${!userProfileAWS.isUserLicensed()}" +
                    "\nis trial available ${TrialLicense.isTrialLicenseAvailable()}" +
                    "\nzero projects added ${fragment.projectsViewModel!!.getAddedProjects().isEmpty()}"
        }
        // A licensed user fails this first test and falls to the second branch. An unlicensed user
        // who already has projects reaches the error toast.
        if (!userProfileAWS.isUserLicensed() &&
                (TrialLicense.isTrialLicenseAvailable() || TrialLicense.isTrialLicenseStillValid()) &&
                fragment.projectsViewModel!!.getAddedProjects().isEmpty()) {
            log(TrialLicenseAskLog)
            fragment.askUserToDownloadProject(Integer.parseInt(enteredCode), true)
        } else if (userProfileAWS.isUserLicensed()) {
            fragment.askUserToDownloadProject(Integer.parseInt(enteredCode), false)
        } else {
            toastError("You must be a licensed user to download this project.")
        }
    }

}
