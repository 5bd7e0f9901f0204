/*
 * Builds a log line reporting that the layer is missing from the view model's enabled-state map,
 * serialising that whole map to JSON with the given Gson when invoked.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.mapping.LayerList
import com.google.gson.Gson
import kotlin.jvm.internal.Ref

class GisLayerMapMissingMessage(
    private val gson: Gson,
    private val layer: MapFragment.FeatureLayerInfo,
    private val adapter: MapFragment.GisLayersAdapter,
    private val operationalLayers: LayerList,
    private val activated: Ref.BooleanRef
) : () -> String {
    override fun invoke() = "hashmap does not contain layer, ${gson.toJson(adapter.fragment.mapViewModel.gisLayerEnabledStateMap)}"
}
