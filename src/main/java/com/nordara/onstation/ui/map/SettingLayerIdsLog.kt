/*
 * Zero-argument function that builds a log message from the label and the feature layer's id. The
 * message is only formatted when invoke is called.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.LayerList
import kotlin.jvm.internal.Lambda

internal class SettingLayerIdsLog(
    private val featureLayerToAdd: FeatureLayer,
    private val label: String,
    private val layers: LayerList,
    private val fragment: MapFragment
) : Lambda<String>(0), () -> String {
    override fun invoke(): String = "setting $label ids, ${featureLayerToAdd.id}"
}
