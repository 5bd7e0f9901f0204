/*
 * Handles a tap on a row of the photo editor's alignment list by storing that row's alignment on
 * the owning fragment as the last tapped one.
 */
package com.nordara.onstation.ui.map

import android.view.View

internal class PhotoEditorSingleChoiceClickListener(private val holder: PhotoEditorFragment.SingleChoiceAdapter.SingleChoiceVH) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.adapter.fragment.mostRecentClickedAlignment = holder.alignment
        // Rebinds every row so the previously selected row can redraw too.
        holder.adapter.notifyDataSetChanged()
    }
}
