/*
 * Switches a map callout to its details tab when clicked and fills it from the fragment's current
 * flagModel. It first hides the chat views and shows the flag info, edit and close controls, then
 * writes the title, tags, status, creation date and location. The status text picks a colour by
 * exact string match. The location shows either raw coordinates or alignment and station,
 * depending on MapFragment's item-size flags. Every read goes through flagModel!!, so a missing
 * flag throws.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagUtils
import com.nordara.onstation.views.OnStationCompoundButton
import java.text.SimpleDateFormat
import java.util.Date

internal class CalloutDetailsClickListener(
    private val calloutView: View,
    internal val outer: MapTouchListener,
    private val latLong: List<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Mirror of the chat listener, so only one of onChat and onDetails is true.
        outer.mapFragment.onChat = false
        outer.mapFragment.onDetails = true
        // Nothing here loads asynchronously; all values come from the in-memory flagModel, so the
        // progress bar is simply hidden.
        calloutView.findViewById<ProgressBar>(R.id.callout_progress_bar).visibility = View.GONE
        calloutView.findViewById<OnStationCompoundButton>(R.id.details).setImage(R.drawable.details_green)
        calloutView.findViewById<OnStationCompoundButton>(R.id.chat_button).setImage(R.drawable.chat_black_icon)
        calloutView.findViewById<Group>(R.id.flag_and_chat_text_group).visibility = View.GONE
        calloutView.findViewById<OnStationCompoundButton>(R.id.alerts).visibility = View.GONE
        calloutView.findViewById<RecyclerView>(R.id.chats_recyclerview).visibility = View.INVISIBLE
        calloutView.findViewById<Group>(R.id.flag_info).visibility = View.VISIBLE
        calloutView.findViewById<TextView>(R.id.enter_chat).visibility = View.INVISIBLE
        calloutView.findViewById<OnStationCompoundButton>(R.id.edit).visibility = View.VISIBLE
        calloutView.findViewById<OnStationCompoundButton>(R.id.edit).setOnClickListener(
            EditFlagClickListener(this)
        )
        calloutView.findViewById<OnStationCompoundButton>(R.id.close).setOnClickListener(CalloutIgnoreClickListener)
        calloutView.findViewById<TextView>(R.id.flag_title).text = outer.mapFragment.flagModel!!.title
        // When tags is null the tags text is left untouched and may still show the previous flag's
        // value. An empty string shows "None".
        outer.mapFragment.flagModel!!.tags?.let { tags ->
            if (tags.isEmpty()) {
                calloutView.findViewById<TextView>(R.id.tags_value).text = "None"
            } else {
                calloutView.findViewById<TextView>(R.id.tags_value).text =
                    outer.mapFragment.flagModel!!.tags
            }
        }

        val status = FlagUtils.getStatusString(outer.mapFragment.flagModel!!.status)

        // Matches the exact string from getStatusString; any other text, for example a lowercase
        // "open", falls through to white.
        val colorState = when (status) {
            "Urgent" -> ContextCompat.getColor(App.ctx, R.color.delete_red)
            "Open" -> ContextCompat.getColor(App.ctx, R.color.onstation_green)
            "Closed" -> ContextCompat.getColor(App.ctx, R.color.light_gray)
            else -> ContextCompat.getColor(App.ctx, R.color.white)
        }

        calloutView.findViewById<TextView>(R.id.status_value).text = status
        calloutView.findViewById<TextView>(R.id.status_value).setTextColor(colorState)

        // hh is a 12-hour clock and the pattern has no AM/PM marker, so 1:05 AM and 1:05 PM both
        // print as 01:05. The default locale and time zone are used.
        val dateFormatter = SimpleDateFormat("MM/dd/yy hh:mm")
        val flagDate = outer.mapFragment.flagModel!!.createdDate
        // createdDate is treated as epoch milliseconds by Date.
        calloutView.findViewById<TextView>(R.id.date_value).text = dateFormatter.format(Date(flagDate))

        // Without alignment and station, fall back to the raw coordinates
        if (MapFragment.isItemSizeTwo) {
            if (outer.mapFragment.flagModel!!.alignment.isNullOrEmpty() && outer.mapFragment.flagModel!!.station.isNullOrEmpty()) {
                calloutView.findViewById<TextView>(R.id.location_value).text =
                    "Lat  " + latLong[0] + " \n" + " Long  " + latLong[1]
                return
            }
        }
        // With alignment "A1" and station "12+00" the text is "A1\nSta. 12+00". If neither size
        // flag is set, the location text keeps its old value.
        if (MapFragment.isItemSizeFour) {
            var location =
                outer.mapFragment.flagModel!!.alignment + "\n" + "Sta. " + outer.mapFragment.flagModel!!.station
            calloutView.findViewById<TextView>(R.id.location_value).text = location
        }
    }
}
