package com.nordara.onstation.ui.map

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.util.ListenableList
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.log

class MapViewModel : ViewModel() {
    var viewpoint: Viewpoint? = null
    var basemapType: Basemap.Type? = null
    var map: ArcGISMap? = null
    /**
     * The JSON form of the map that setupMap built last.
     */
    var mapJson: String? = null
    var addedRenderer = false
    var levelOfDetail: Int? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var scale: Double? = null

    var flagOptions: MapFragment.FlagOptions? = null
    var kGraphicsOverlays: ListenableList<GraphicsOverlay>? = null

    /**
     * clearData empties all four layer maps together.
     */
    var gisLayerEnabledStateMap = hashMapOf<String, Boolean>() // Map of layer names to their enabled state
    var gisLayerUrlIds = hashMapOf<String, ArrayList<String>>() // Map of layer names to their URL ids
    var gisLayerUrls = hashMapOf<String, ArrayList<String>>() // Map of layer names to data urls
    var gisLayerDataMap = hashMapOf<String, ArrayList<FeatureLayer>>() // Map of layer names to feature layers

    var locationEnabledByUser: Boolean = false
    var userExplicitlyClosedStationFinder: Boolean = false
    var userExplicitlyChoseAlignment: Boolean = false
    var showFlagDetailsOnResume: Boolean = false
    var showUserLocationOnMap: Boolean = false
    var gettingLocationForImage: Boolean = false

    /**
     * The flag type picked on the add-flag screen; cleared before that screen opens.
     */
    var selectedFlagItem: FlagModel? = null

    /**
     * The alignment last tapped in an alignment choice list.
     */
    val currentAlignment = MutableLiveData<String>()

    /**
     * Leaves basemapType, levelOfDetail, latitude, longitude, scale, locationEnabledByUser and
     * showFlagDetailsOnResume as they are. flagOptions becomes empty options, not null.
     */
    fun clearData() {
        log(ClearDataMessage)
        viewpoint = null
        map = null
        addedRenderer = false
        // The boolean options keep their defaults
        flagOptions = MapFragment.FlagOptions(
            null,
            null,
            tagFilters = HashSet()
        )
        kGraphicsOverlays = null
        // Cleared in place, so any holder of these same map instances also sees them empty.
        gisLayerEnabledStateMap.clear()
        gisLayerUrlIds.clear()
        gisLayerUrls.clear()
        gisLayerDataMap.clear()
        userExplicitlyClosedStationFinder = false
        userExplicitlyChoseAlignment = false
        showUserLocationOnMap = false
        gettingLocationForImage = false
    }
}
