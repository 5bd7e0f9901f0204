/*
 * Log message with the layer's label and the feature layer's id; both are read when invoked, not
 * when constructed.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.layers.FeatureLayer

private class FeatureLayerIdsMessage(private val featureLayerToAdd: FeatureLayer, private val fragment: MapFragment, private val layerInfo: MapFragment.FeatureLayerInfo) : () -> String {
    override fun invoke() = "setting ${layerInfo.label} ids, ${featureLayerToAdd.id}"
}
