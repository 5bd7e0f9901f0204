/*
 * Treats a click on an alignment label as an explicit choice. The label's text becomes the
 * fragment's chosenAlignment, the ambiguity flag is cleared, and setupStationFinder reruns on the
 * map.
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

class StationFinderLabelClickListener (
    private val alignmentLabelList: List<AlignmentIndex>,
    private val mainLoc: Location,
    private val fragment: PhotoEditorFragment,
    private val alignmentLabelListString: String,
    private val alignmentLabelsMap: String,
    private val map: MapView,
    private val showElevation: Boolean,
    private val nr: SpatialReference,
    private val userCenterPoint: Point,
    private val tinyDB: TinyDB,
    private val currentProject: String,
    private val extent: Envelope
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.viewModel.userExplicitlyChoseAlignment = true
        fragment.ambiguousAlignment = false
        // The cast throws if v is null or is not a TextView.
        val clickedLabel = v as TextView
        fragment.chosenAlignment = clickedLabel.text.toString()

        // Unlike the dialog buttons, this path neither sets forceStationFinderUpdate nor changes
        // stopSetup.
        fragment.setupStationFinder(map)
    }
}
