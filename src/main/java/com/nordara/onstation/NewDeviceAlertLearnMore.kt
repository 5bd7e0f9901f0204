/*
 * Dialog button handler that first opens an Intercom carousel by its id. It then stores true under
 * IS_LEARN_MORE_CLICKED in shared preferences and closes the new-device alert.
 */
package com.nordara.onstation

import android.content.DialogInterface

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import io.intercom.android.sdk.Intercom

internal object NewDeviceAlertLearnMore : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Intercom.client().displayCarousel("15259351");
        SharedPrefUtils.saveData(App.ctx, "IS_LEARN_MORE_CLICKED", true)
        dialog.dismiss()
    }

}
