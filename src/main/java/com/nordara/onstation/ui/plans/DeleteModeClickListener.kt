/*
 * Handles a row's delete control by reading the file name from the row's pdf_name text view, found
 * through the clicked view's parent. It then asks the fragment to confirm the deletion.
 */
package com.nordara.onstation.ui.plans

import android.view.View
import android.widget.TextView
import com.nordara.onstation.R

class DeleteModeClickListener(private val holder: PlansFragment.MyPlansRecyclerAdapter.MyPlansViewHolder) :
    View.OnClickListener {

    override fun onClick(view: View) {
        val rowView: View = view.parent as View
        val fileNameTV = rowView.findViewById<View>(R.id.pdf_name) as TextView
        holder.adapter.fragment.confirmDeleteDialog(fileNameTV.text.toString())
    }
}
