/*
 * Click handler that saves true in shared preferences under the key read from the
 * has_done_one_time_signout string resource. It then hides the dialog it was built with.
 */
package com.nordara.onstation

import android.view.View

import androidx.appcompat.app.AlertDialog

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

internal class OneTimeSignoutClickListener(private val dialog: AlertDialog):
    View.OnClickListener {
    override fun onClick(view: View?) {
        SharedPrefUtils.saveData(App.ctx, stringRes(R.string.has_done_one_time_signout), true)
        dialog.hide()
    }

}
