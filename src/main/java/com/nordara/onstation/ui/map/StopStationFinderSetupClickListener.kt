/*
 * Pauses station finder setup on a tap by setting MapFragment.stopSetup, the same flag
 * AlignmentOptionsClickListener sets after showing its dialog.
 */
package com.nordara.onstation.ui.map

import android.location.Location
import android.view.View
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.TinyDB

/**
 * The constructor values match those of AlignmentOptionsClickListener, apart from optionsList.
 */
private class StopStationFinderSetupClickListener(
    private val closestStationFromEachAlignment: LinkedHashMap<String, AlignmentIndex>,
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
     * Only pauses setup. The dialog buttons in the other listeners set stopSetup back to false.
     */
    override fun onClick(v: View?) {
        fragment.stopSetup = true
    }
}
