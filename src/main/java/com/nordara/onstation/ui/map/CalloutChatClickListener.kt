/*
 * Switches a map callout to its chat tab when clicked. It marks the owning map fragment as showing
 * chat, swaps the tab icons, shows the progress bar and asks the fragment to load the chat
 * messages for this callout's channel and id. It then shows either the chat list or a fallback
 * text group, depending on whether the fragment has already set up its chat list. It also hides
 * the edit button and flag info. The fragment's flagModel must be non-null when the tab is tapped.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.R
import com.nordara.onstation.views.OnStationCompoundButton

internal class CalloutChatClickListener(
    private val calloutView: View,
    private val flagChatChannel: String,
    private val calloutId: Int,
    private val outer: MapTouchListener,
    private val latLong: List<String>
) :
    View.OnClickListener {
    override fun onClick(view: View) {

        // onChat and onDetails are always set as an opposite pair, so only one tab is marked
        // active; the details listener sets them the other way round.
        outer.mapFragment.onChat = true
        outer.mapFragment.onDetails = false
        calloutView.findViewById<OnStationCompoundButton>(R.id.details).setImage(R.drawable.details_black)
        calloutView.findViewById<OnStationCompoundButton>(R.id.chat_button).setImage(R.drawable.chat_green_icon)
        // The progress bar is made visible before the load starts; the details listener sets it
        // back to GONE.
        calloutView.findViewById<ProgressBar>(R.id.callout_progress_bar).visibility = View.VISIBLE
        outer.mapFragment.getChatMessagesForCalloutRecyclerView(
            flagChatChannel,
            calloutView,
            outer.mapFragment.flagModel!!,
            calloutId
        )
        calloutView.findViewById<OnStationCompoundButton>(R.id.alerts).visibility = View.VISIBLE
        calloutView.findViewById<TextView>(R.id.enter_chat).visibility = View.VISIBLE
        // The recycler view is only revealed once the fragment reports the chats list is set up;
        // until then the text group is shown in its place.
        if (outer.mapFragment.chatsListSetup) {
            calloutView.findViewById<RecyclerView>(R.id.chats_recyclerview).visibility = View.VISIBLE
        } else {
            calloutView.findViewById<Group>(R.id.flag_and_chat_text_group).visibility = View.VISIBLE
        }

        // A fresh listener replaces the previous one on every chat-tab click, and it reads
        // flagModel and thisFlagUser when tapped, not when attached.
        calloutView.findViewById<TextView>(R.id.enter_chat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                outer.mapFragment.enterChat(outer.mapFragment.flagModel!!, outer.mapFragment.thisFlagUser)
            }
        })
        calloutView.findViewById<OnStationCompoundButton>(R.id.edit).visibility = View.INVISIBLE
        calloutView.findViewById<Group>(R.id.flag_info).visibility = View.GONE
    }
}
