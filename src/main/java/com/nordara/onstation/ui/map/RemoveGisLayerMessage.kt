/*
 * Builds a log line naming the GIS layer being removed, adding the layer object's own string form
 * after its label when invoked.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.mapping.LayerList
import kotlin.jvm.internal.Ref

class RemoveGisLayerMessage(
    private val mapOperationalLayers: LayerList,
    private val layer: MapFragment.FeatureLayerInfo,
    private val adapter: MapFragment.GisLayersAdapter,
    private val operationalLayers: LayerList,
    private val activated: Ref.BooleanRef
) : () -> String {
    override fun invoke() = "removing gis layer ${layer.label} - $layer"
}
