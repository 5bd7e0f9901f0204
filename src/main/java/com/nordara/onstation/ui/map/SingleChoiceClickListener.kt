/*
 * On click, stores this row's alignment as the fragment's most recent choice, then redraws the
 * whole list.
 */
package com.nordara.onstation.ui.map

import android.view.View

class SingleChoiceClickListener(private val vh: MapFragment.SingleChoiceAdapter.SingleChoiceVH) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        vh.adapter.fragment.mostRecentClickedAlignment = vh.alignment
        vh.adapter.notifyDataSetChanged()
    }
}
