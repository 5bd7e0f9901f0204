package com.nordara.onstation.ui.map

import android.view.View
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Callout
import com.nordara.onstation.ui.map.MapFragment.Companion.mapView

/**
 * Dismisses the callout, recenters the map on the saved point and reloads the flags.
 */
internal class RevertClickListener(
    private val callout: Callout,
    private val pointToRevertToUponClosing: Point,
    private val touchListener: MapTouchListener,
    private val latLong: List<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        callout.dismiss()
        mapView?.setViewpointCenterAsync(pointToRevertToUponClosing)
        // The recenter call is async and returns at once, so the flag reload starts without
        // waiting for it.
        touchListener.mapFragment.loadFlags()
    }
}
