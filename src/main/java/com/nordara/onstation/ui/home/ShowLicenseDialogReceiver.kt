/*
 * Shows the fragment's license code dialog when the broadcast arrives. It launches in uiScope and
 * then posts the show 100 ms later.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import kotlinx.coroutines.launch

class ShowLicenseDialogReceiver(private val fragment: ProjectsFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        fragment.uiScope.launch {
            // A Handler with no arguments binds to the calling thread's Looper, so the coroutine
            // must run on a thread that has one.
            Handler().postDelayed({
                fragment.licenseCodeDialog?.show()
            }, 100)
        }
    }
}
