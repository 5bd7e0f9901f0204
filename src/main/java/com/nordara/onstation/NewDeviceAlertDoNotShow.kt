/*
 * Dialog button handler that stores true under DO_NOT_SHOW_AGAIN in shared preferences before
 * closing the new-device alert.
 */
package com.nordara.onstation

import android.content.DialogInterface

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

internal object NewDeviceAlertDoNotShow : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        SharedPrefUtils.saveData(App.ctx, "DO_NOT_SHOW_AGAIN", true)
        dialog.dismiss()
    }

}
