/*
 * Handles a tap that opens the flag editor. The map's title label switches to the edit-flag text
 * in place of the top bar buttons, and an EditFlagDialog is built, kept on the fragment and shown.
 * Its EditFlagDismissListener undoes the title change when the dialog closes.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.stringRes
import com.nordara.onstation.views.EditFlagDialog

internal class EditFlagClickListener(val outer: CalloutDetailsClickListener): View.OnClickListener {
    override fun onClick(view: View?) {
        val topTextView = outer.outer.mapFragment.requireView()
            .findViewById<TextView>(R.id.map_title_context_label)
        topTextView?.text = stringRes(R.string.edit_flag_details)
        outer.outer.mapFragment.hideTopBarButtons()
        topTextView?.visibility = View.VISIBLE
        // activity, flagModel and thisFlagUser must all be set, or the !! assertions throw before
        // the dialog exists.
        outer.outer.mapFragment.kMostRecentEditFlagDialog =
            EditFlagDialog(outer.outer.mapFragment.activity!!, outer.outer.mapFragment.flagModel!!, outer.outer.mapFragment.thisFlagUser!!)
        outer.outer.mapFragment.kMostRecentEditFlagDialog?.setOnDismissListener(EditFlagDismissListener(this))
        outer.outer.mapFragment.kMostRecentEditFlagDialog?.show()
        // The width is set after show(), and MainActivity then resizes it to 90 percent.
        outer.outer.mapFragment.kMostRecentEditFlagDialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The cast requires EditFlagDialog to be an AlertDialog.
        if (outer.outer.mapFragment.activity != null) {
            (outer.outer.mapFragment.activity as MainActivity).setDialog90PercentWidth((outer.outer.mapFragment.kMostRecentEditFlagDialog as AlertDialog))
        }
    }
}
