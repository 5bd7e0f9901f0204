/*
 * Broadcast receiver that reacts to any delivered intent by showing MainActivity's license code
 * dialog. The dialog is shown about 100 ms later, from a post started inside the activity's UI
 * scope.
 */
package com.nordara.onstation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import kotlinx.coroutines.launch

class LicenseDialogReceiver(private val mainActivity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("** inside broadcast")
        mainActivity.uiScope.launch {
            // Show the license dialog after a short delay
            Handler().postDelayed({
                // If licenseCodeDialog is null when the delay ends, nothing is shown.
                mainActivity.licenseCodeDialog?.run { show() }
            }, 100)
        }
    }
}
