/*
 * Log message that includes the layer's label, built only when invoked.
 */
package com.nordara.onstation.ui.map

private class DefaultGisLayersMessage(private val layerInfo: MapFragment.FeatureLayerInfo) : () -> String {
    override fun invoke() = "initializing default values for ${layerInfo.label} gis layers"
}
