/*
 * On the clearGraphicsOverlays broadcast, empties the shared map view's graphics overlays and
 * detaches its map.
 */
package com.nordara.onstation.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ClearGraphicsOverlaysReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, does nothing.
        when (intent?.action) {
            "clearGraphicsOverlays" -> {
                MapFragment.mapView?.graphicsOverlays?.clear() // Clear the graphics overlays
                MapFragment.mapView?.map = null
            }
        }
    }

}
