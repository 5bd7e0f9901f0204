/*
 * Handles a toggle in the flag pull-out menu. It first restyles the button as bold black when
 * checked or plain white when not. It then records the choice on the owning fragment, choosing by
 * the adapter's display type, and ends by forcing a flag update and calling showFlags.
 */
package com.nordara.onstation.ui.map

import android.graphics.Typeface
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.core.app.ActivityCompat
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.log

class FlagCheckedChangeListener(private val holder: MapFragment.FlagMenuAdapter.FlagAdapterViewHolder, private val toggleButton: ToggleButton) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        if (isChecked) {
            toggleButton.setTextColor(
                ActivityCompat.getColor(
                    App.ctx,
                    R.color.black
                )
            )
            toggleButton.setTypeface(
                toggleButton.typeface,
                Typeface.BOLD
            )
        } else {
            toggleButton.setTextColor(
                ActivityCompat.getColor(
                    App.ctx,
                    R.color.white
                )
            )
            // Passing null resets to the default typeface family, while the checked branch keeps
            // the button's current one.
            toggleButton.setTypeface(null, Typeface.NORMAL)

        }

        // The button text must match one of these labels exactly; any other text changes no
        // option.
        if (holder.adapter.type == holder.adapter.fragment.DISPLAY_GROUP) {
            when (buttonView!!.text) {
                "New Flags" -> holder.adapter.fragment.newFlagsOption = isChecked
                "New Chats" -> holder.adapter.fragment.newChatsOption = isChecked
                "Open" -> holder.adapter.fragment.openOption = isChecked
                "Closed" -> holder.adapter.fragment.closedOption = isChecked
            }
        } else if (holder.adapter.type == holder.adapter.fragment.DISPLAY_TAGS) {

            val tagName = buttonView!!.text.toString()
            // Membership is flipped rather than set from isChecked, so a tag absent from the
            // filters is added on any toggle and removed on the next.
            if (holder.adapter.fragment.kDisplayTagFilters.contains(tagName)) {
                holder.adapter.fragment.kDisplayTagFilters.remove(tagName)
            } else {
                holder.adapter.fragment.kDisplayTagFilters.add(tagName)
            }
        }

        // Set before showFlags is called, so that call sees the forced update request.
        holder.adapter.fragment.forceFlagUpdate = true
        log { "show flags from pullout menu button toggle" }
        holder.adapter.fragment.showFlags()

    }
}
