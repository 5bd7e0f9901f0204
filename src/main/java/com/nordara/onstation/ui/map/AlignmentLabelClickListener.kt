/*
 * A tap on an alignment row records the user's pick on the MapFragment and rebuilds its station
 * finder on the given map.
 */
package com.nordara.onstation.ui.map

import android.location.Location
import android.view.View
import android.widget.TextView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.TinyDB

/**
 * One instance can serve every row, since the chosen name comes from the tapped view and not from
 * these fields.
 */
private class AlignmentLabelClickListener(
    private val mainLoc: Location?,
    private val alignmentLabelList: List<AlignmentIndex>,
    private val fragment: MapFragment,
    private val alignmentLabelListString: String,
    private val alignmentLabelsMap: String,
    private val map: MapView,
    private val useUserLocation: Boolean,
    private val mapCenterPoint: Point,
    private val showElevation: Boolean,
    private val nr: SpatialReference,
    private val tinyDB: TinyDB,
    private val currentProject: String,
    private val extent: Envelope
) : View.OnClickListener {

    /**
     * Handles a tap on a list row. The view must be a TextView, and its text becomes the chosen
     * alignment.
     */
    override fun onClick(it: View) {
        // if the user chose the alignment:
        fragment.mapViewModel.userExplicitlyChoseAlignment = true
        // The user's pick settles the choice, so the ambiguity flag is cleared.
        fragment.ambiguousAlignment = false
        // Set before setUpStationFinder runs, so the rebuild starts with this name already in
        // place.
        fragment.chosenAlignment = (it as TextView).text.toString()
        // Unlike the dialog buttons, this sets neither forceStationFinderUpdate nor stopSetup
        // before rebuilding.
        fragment.setUpStationFinder(map)
    }
}
