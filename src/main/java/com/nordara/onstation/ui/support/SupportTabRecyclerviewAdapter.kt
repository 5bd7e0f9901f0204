/*
 * Adapts a list of SupportListItemData into rows of recyclerview_support_item. Each ViewHolder
 * looks up its three views once, and bind resets the text, both icons and the click listener every
 * time, so a recycled row never keeps the previous item's state.
 */
package com.nordara.onstation.ui.support

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.R
import com.nordara.onstation.inflate

/**
 * Rows of one support list. A row without a left icon is the list's header: its icon space is
 * hidden. A tap anywhere on a row runs the row's click listener.
 */
class SupportTabRecyclerviewAdapter(private val items: List<SupportListItemData>) :
    RecyclerView.Adapter<SupportTabRecyclerviewAdapter.SupportItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportItemViewHolder {
        return SupportItemViewHolder(parent.inflate(R.layout.recyclerview_support_item))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SupportItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class SupportItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val text: TextView = v.findViewById(R.id.support_item_text)
        private val leftIcon: ImageView = v.findViewById(R.id.support_item_left_icon)
        private val rightIcon: ImageView = v.findViewById(R.id.support_item_right_icon)

        fun bind(item: SupportListItemData) {
            text.text = item.textContent
            rightIcon.setImageResource(item.rightIcon)
            // Visibility is set in both branches because rows are reused. A header bound after an
            // icon row must hide the icon again, and GONE also frees its space.
            if (item.leftIcon != null) {
                leftIcon.setImageResource(item.leftIcon)
                leftIcon.visibility = View.VISIBLE
            } else {
                leftIcon.visibility = View.GONE
            }
            // Replacing the listener on every bind keeps a reused row from running the previous
            // item's action.
            itemView.setOnClickListener(item.clickListener)
        }
    }
}
