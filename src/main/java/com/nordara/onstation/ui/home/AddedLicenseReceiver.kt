/*
 * The context and intent are ignored. The work runs as a coroutine in the fragment's uiScope.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.nordara.onstation.toastSuccess
import kotlinx.coroutines.launch

/**
 * Receives "saveUserProfile", sent once a redeemed licence code has been written to the user's
 * profile: the code dialog closes and the licence state and Upgrade button are read again.
 */
class AddedLicenseReceiver(private val fragment: ProjectsFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // If licenseCodeDialog is null, the safe call skips the dismiss and the rest still runs.
        fragment.uiScope.launch {
            fragment.licenseCodeDialog?.dismiss()
            toastSuccess("You are now a licensed OnStation user!")
            fragment.checkIfUserIsLicensed()
        }
    }
}
