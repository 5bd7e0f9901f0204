/*
 * Runnable that sends an app-local show_upgrade_dialog broadcast through LocalBroadcastManager for
 * receivers registered for that action.
 */
package com.nordara.onstation

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal object ShowUpgradeDialogRunnable : Runnable {
    override fun run() {
        LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("show_upgrade_dialog"))
    }
}
