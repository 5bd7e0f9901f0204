/*
 * Pauses station-finder setup by setting the fragment's stopSetup flag when the attached view is
 * clicked.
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

class StationFinderStopClickListener(
    private val closestStationFromEachAlignment: LinkedHashMap<String, AlignmentIndex>,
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
    /**
     * Nothing here resets the flag. It stays true until OK or Cancel in an options dialog, or
     * other fragment code, sets it back to false.
     */
    override fun onClick(v: View?) {
        fragment.stopSetup = true
    }
}
