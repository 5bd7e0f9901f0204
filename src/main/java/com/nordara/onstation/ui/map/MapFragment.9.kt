package com.nordara.onstation.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.mapping.Viewpoint
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.inflate
import java.util.ArrayList
import java.util.Date
import java.util.HashSet

class MapFragment : Fragment() {

    private lateinit var mapViewModel: MapViewModel

    private var flagActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private var clearGraphicsOverlaysReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Removes every graphics overlay from the map whenever this broadcast arrives.
            mapView?.graphicsOverlays?.clear()
        }
    }
    private var kGpsLocationReceiver: BroadcastReceiver? = null

    // Data class for getting the individual FLAGS options that you can select to view from the popup menu
    data class FlagOptions(
        val startDate: Date?,
        val endDate: Date?,
        var showFlagsOption: Boolean = true,
        var newFlagsOption: Boolean = true,
        var newChatsOption: Boolean = true,
        var openOption: Boolean = false,
        var closedOption: Boolean = false,
        var tagFilters: HashSet<String>)

    // Flag options selected by the user.
    private var chosenAlignment: String = ""
    private var startDate: Date? = null
    private var endDate: Date? = null
    private var showFlagsOption = false
    private var newFlagsOption = false
    private var newChatsOption = false
    private var openOption = false
    private var closedOption = false
    /**
     * Holds the tag labels currently chosen for display. Toggles in the tags menu add and remove
     * entries here.
     */
    val kDisplayTagFilters = HashSet<String>()

    var DISPLAY_GROUP = 0
    val DISPLAY_TAGS = 1

    override fun onPause() {
        // Save the user's option choices.
        saveFlagOptions()

        // Save the current view point unless we manually saved it.
        if (!manuallySavedViewpoint) {
            saveCurrentViewpoint()
        } else {
            manuallySavedViewpoint = false
        }

        // Unregister the broadcast receivers.
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(flagActionReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(clearGraphicsOverlaysReceiver)
        // This receiver is optional and is unregistered only when one was created.
        kGpsLocationReceiver?.let{
            LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(it)
        }

        // Pause the MapView.
        mapView?.pause()

        // Clear the map.
        mapView?.graphicsOverlays?.clear()

        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    private var onDestroyCalled = false
    private var manuallySavedViewpoint = false
    override fun onDestroy() {
        mapView?.dispose()
        mapView?.graphicsOverlays?.clear()
        onDestroyCalled = true
        super.onDestroy()
    }

    /**
     * Saves the current viewpoint and map scale in the view model. If the mapView is null, nothing is saved.
     * The viewpoint can be used for later display.
     */
    internal fun saveCurrentViewpoint() {
        // If getCurrentViewpoint returns null, neither the viewpoint nor the scale is stored, so
        // the previously saved pair stays unchanged.
        mapView?.let {mapView ->
            mapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE)?.let {
                mapViewModel.setViewpoint(it)
                MapFragment.mapView?.let { currentMapView ->
                    mapViewModel.setScale(currentMapView.mapScale)
                }
            }
        }
    }

    /**
     * Returns true if an ambiguous alignment (or track) has been chosen, i.e. the chosen alignment is not empty.
     */
    private fun wasAmbiguousAlignmentChosen(): Boolean {
        // An empty string means no alignment has been chosen.
        return chosenAlignment.isNotEmpty()
    }

    /**
     * Adapter for display flag options. This uses the RecyclerView.
     */
    inner class FlagMenuAdapter(val list: List<String>, val type: Int):
            RecyclerView.Adapter<FlagMenuAdapter.FlagAdapterViewHolder>() {

        // Add the MenuItem as a ToggleButton to the displayed layout.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagAdapterViewHolder {
            val view = parent.inflate(R.layout.recyclerview_flag_item, false)
            return FlagAdapterViewHolder(view)
        }

        // Returns the number of items to display.
        override fun getItemCount(): Int {
            return list.size
        }

        // Set up the options for each button in the popup menu.
        override fun onBindViewHolder(holder: FlagAdapterViewHolder, position: Int) {
            // The text must be set before setupFlagOptions, because the tags branch reads the tag
            // back from the button's text.
            holder.setText(list[position])
            holder.setPosition(position)
            holder.setupFlagOptions()
            // The listener is attached last, so the checks that setupFlagOptions makes from the
            // saved options are not written back through it.
            holder.setOnCheckedChangeListener()
        }

        // Holds one ToggleButton of the flag options popup menu.
        inner class FlagAdapterViewHolder(val view: View): RecyclerView.ViewHolder(view) {
            var kText = ""
            /**
             * Stays -1 until setPosition runs, which matches no position constant, so no group
             * option is read or changed.
             */
            var kPosition = -1
            private var NEW_FLAGS_POSITION = 0
            private var NEW_CHATS_POSITION = 1
            private var OPEN_POSITION = 2
            private var CLOSED_POSITION = 3

            /**
             * Sets the position of the button in the popup menu.
             * 0 for New Flags, 1 for New Chats, 2 for Open, 3 for Closed
             */
            fun setPosition(position: Int) {
                kPosition = position
            }

            /**
             * Update the text shown on the button. The button is a ToggleButton in the popup menu.
             */
            fun setText(text: String) {
                val rootView = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                rootView?.let {
                    it.text = text
                    // ToggleButton swaps its text for textOn or textOff whenever the checked state
                    // changes, so all three are set to keep the label the same in both states.
                    it.textOn = text
                    it.textOff = text
                }
                kText = text
            }

            /**
             * Updates the checked and other status of the button in the popup menu.
             */
            fun setupFlagOptions() {
                val rootView = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                when (type) {
                    // Type 0 selects the group options and 1 selects the tags, matching
                    // DISPLAY_GROUP and DISPLAY_TAGS.
                    DISPLAY_GROUP -> {
                        // The flag group has been chosen.
                        when (kPosition) {
                            NEW_FLAGS_POSITION -> {
                                if (newFlagsOption) {
                                    rootView.isChecked = true
                                }
                            }
                            NEW_CHATS_POSITION -> {
                                if (newChatsOption) {
                                    rootView.isChecked = true
                                }
                            }
                            OPEN_POSITION -> {
                                if (openOption) {
                                    rootView.isChecked = true
                                }
                            }
                            CLOSED_POSITION -> {
                            }
                        }
                    }
                    DISPLAY_TAGS -> {
                        val tag = rootView.text.toString()

                        // Check if the tag is one of the displayed ones.
                        if (kDisplayTagFilters.contains(tag)) {
                            rootView.isChecked = true
                        }
                    }
                }

                if (rootView.isChecked) {
                    // If the button is turned on, make the text black and bold.
                    rootView.setTextColor(ActivityCompat.getColor(App.ctx, R.color.black))
                    rootView.setTypeface(rootView.typeface, Typeface.BOLD)
                }
            }

            /**
             * Updates the flag options when the button is toggled.
             */
            fun setOnCheckedChangeListener() {
                val button = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                button.setOnCheckedChangeListener { _, isChecked ->
                    when (type) {
                        DISPLAY_GROUP -> {
                            when (kPosition) {
                                NEW_FLAGS_POSITION -> newFlagsOption = isChecked
                                NEW_CHATS_POSITION -> newChatsOption = isChecked
                                OPEN_POSITION -> openOption = isChecked
                                CLOSED_POSITION -> closedOption = isChecked
                            }
                        }
                        DISPLAY_TAGS -> {
                            if (isChecked) {
                                // The filter is keyed by the label passed to setText, so tags with
                                // the same label share one entry in the set.
                                kDisplayTagFilters.add(kText)
                            } else {
                                kDisplayTagFilters.remove(kText)
                            }
                        }
                    }
                }
            }
        }
    }

    data class FeatureLayerInfo(val label: String, val urls: ArrayList<String>) {
        override fun toString(): String {
            // Only the label appears wherever this object is rendered as a string, for example in
            // an ArrayAdapter. The urls are left out.
            return label
        }
    }
}
