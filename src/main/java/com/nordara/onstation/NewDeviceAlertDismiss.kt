/*
 * Dialog button handler that stores true under IS_NEW_DEVICE_ALERT_SHOWED in shared preferences,
 * then closes the new-device alert.
 */
package com.nordara.onstation

import android.content.DialogInterface

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

internal object NewDeviceAlertDismiss : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        SharedPrefUtils.saveData(App.ctx, "IS_NEW_DEVICE_ALERT_SHOWED", true)
        dialog.dismiss()
    }

}
