/*
 * Click handler that hides the AlertDialog given at construction on each tap.
 */
package com.nordara.onstation.ui.licensestatus

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissDialogClickListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.hide()
    }
}
