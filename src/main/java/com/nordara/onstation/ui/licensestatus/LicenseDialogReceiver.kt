package com.nordara.onstation.ui.licensestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import kotlinx.coroutines.launch

/**
 * Shows the license code dialog when a broadcast is received.
 */
class LicenseDialogReceiver(private val fragment: LicenseStatusFragment): BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // Handler() binds to the current thread's looper, so this coroutine must run on a looper
        // thread.
        fragment.uiScope.launch {
            // Delay the display of dialog by 100ms
            Handler().postDelayed({
                // Does nothing if the fragment has no dialog.
                fragment.licenseCodeDialog?.show()
            }, 100)
        }
    }
}
