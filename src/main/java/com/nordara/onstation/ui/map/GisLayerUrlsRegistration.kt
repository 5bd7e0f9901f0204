/*
 * When invoked, logs a setup message and then records a GIS layer's URL ids and URLs in the
 * fragment's map view model.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.mapping.LayerList
import com.nordara.onstation.log
import kotlin.jvm.internal.Ref

class GisLayerUrlsRegistration(
    private val layerUrlIds: ArrayList<String>,
    private val layerUrls: ArrayList<String>,
    private val mapOperationalLayers: LayerList,
    private val layer: MapFragment.FeatureLayerInfo,
    private val adapter: MapFragment.GisLayersAdapter,
    private val operationalLayers: LayerList,
    private val activated: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // store copies of the layer's url ids and urls in the view model, keyed by layer label
        log(SettingUpGisLayerIdsMessage)
        // Fresh lists keep the stored entries apart from later edits to the caller's lists, so
        // clearing layerUrlIds afterwards leaves the view model entry intact.
        val newList = ArrayList<String>()
        val newLayerUrlsList = ArrayList<String>()
        newList.addAll(layerUrlIds)
        newLayerUrlsList.addAll(layerUrls)
        adapter.fragment.mapViewModel.gisLayerUrlIds[layer.label] = newList
        adapter.fragment.mapViewModel.gisLayerUrls[layer.label] = newLayerUrlsList
    }
}
