package com.nordara.onstation.ui.home

import android.view.View
import android.widget.TextView
import com.nordara.onstation.R
import com.nordara.onstation.ui.licensestatus.LicenseStatusFragment
import com.nordara.onstation.utils.TrialLicense

/**
 * Sets the upgrade button's visibility from the license state. Nothing happens if the view or the
 * button is missing.
 */
internal fun ProjectsFragment.updateUpgradeButtonVisibility(licensed: Boolean) {
    val upgradeBtn: TextView? = view?.findViewById(R.id.upgrade)
    // The button is shown unless licensed is true and the user is not on a still-valid trial of
    // type "trial". For example, licensed with an expired trial hides it. When hidden, INVISIBLE
    // keeps the button's layout space if LicenseStatusFragment flags the user as licensed, and
    // GONE removes it otherwise.
    upgradeBtn?.visibility =
        if ((!TrialLicense.isTrialLicenseStillValid() || "trial" != projectsViewModel.userLicenseType) && licensed) {
            if (LicenseStatusFragment.isUserLicensedFromLicenceStatus) {
                View.INVISIBLE
            } else {
                View.GONE
            }
        } else {
            View.VISIBLE
        }
}
