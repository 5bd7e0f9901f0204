package com.nordara.onstation.ui.map

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.view.MapView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.fullTrim
import java.util.UUID

class MapFragment : Fragment() {

    data class FeatureLayerInfo(
        val key: String? = null,
        val label: String? = null,
        val urls: List<String> = ArrayList()
    )

    private lateinit var mapViewModel: MapViewModel

    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }

        var IS_LOAD_FLAG_FROM_MESSAGE = false

        var mapView: MapView? = null

    }

    private lateinit var kGpsLocationReceiver: BroadcastReceiver

    private val flagActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            forceFlagUpdate = true
            showFlags()
        }
    }

    private val clearGraphicsOverlaysReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            mapView?.graphicsOverlays?.clear()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout containing a map view
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    var mostRecentChooseAlignmentDialog: androidx.appcompat.app.AlertDialog? = null
    private var setViewpointInOnViewCreated = false
    fun dismissChooseAlignmentDialog() {
        mostRecentChooseAlignmentDialog?.hide()
    }

    private fun checkIfAlignmentIsOnScreen(alignment: AlignmentIndex, extent: Envelope): Boolean {
        val lat2 = alignment.latitude_2
        val lon2 = alignment.longitude_2
        var minX = extent.xMin
        var maxX = extent.xMax
        var minY = extent.yMin
        var maxY = extent.yMax
        // The extent is taken to be in Web Mercator (WKID 102100); its corners are projected to
        // WGS84 so they can be compared with the alignment's latitude and longitude.
        val sr = SpatialReference.create(102100) // Web Mercator

        var bottomLeftCorner = Point(minX, minY, sr)
        var topRightCorner = Point(maxX, maxY, sr)

        val wgs84sr = SpatialReferences.getWgs84() // bring back into normal GPS latitude/longitude

        bottomLeftCorner = GeometryEngine.project(bottomLeftCorner, wgs84sr) as Point
        topRightCorner = GeometryEngine.project(topRightCorner, wgs84sr) as Point

        minX = bottomLeftCorner.x
        minY = bottomLeftCorner.y
        maxX = topRightCorner.x
        maxY = topRightCorner.y

        // After projection, x is longitude and y is latitude. Only the second coordinate pair of
        // the alignment is tested, and the bounds are strict, so a point exactly on an edge counts
        // as off screen.
        return (lat2 > minY) && (lat2 < maxY) && (lon2 > minX) && (lon2 < maxX)
    }

    var userHasNoFlags = false
    var forceFlagUpdate = false
    private var showFlagsOption: Boolean = false

    private val featureList = ArrayList<FeatureLayerInfo>()

    @SuppressLint("WrongConstant")
    private fun setupFeatureList() {
        val context = App.ctx
        val tinyDB = TinyDB(context)

        //project name
        val projectName = tinyDB.getString(stringRes(R.string.current_project_name))

        // Feature layers are stored per project under the project name followed by
        // "key_feature_layers". With no saved JSON the method returns before any drawer list or
        // button listener is set up.
        val json = tinyDB.getString("${projectName}key_feature_layers")
        if (json.isEmpty()) {
            log { "No feature layers saved for project $projectName" }
            return
        }

        val listType = object : TypeToken<ArrayList<FeatureLayerInfo>>() {}.type
        val featureList: List<FeatureLayerInfo> = Gson().fromJson(json, listType)
        // Save it for later
        this.featureList.addAll(featureList)

        // Layer states are seeded only while the view model holds none, so enabled states chosen
        // earlier survive the view being rebuilt.
        if (mapViewModel.gisLayerEnabledStateMap.isEmpty()) {
            // add all layers to view model
            for (i in featureList) {
                //Keep this Label Hard Coded to Stationing
                if(i.label=="Stationing"){
                    val map = mapView?.map
                    if ((map != null) && (map.operationalLayers != null)) {
                        val idList = ArrayList<String>()
                        val apiList = ArrayList<String>()
                        for (api in i.urls) {
                            val table = ServiceFeatureTable(fullTrim(api))
                            // create the feature layer using the service feature table
                            val featureLayer = FeatureLayer(table)
                            // Each layer gets a fresh random id. Removal later matches on these
                            // ids, never on URLs, so only the layers recorded for this label are
                            // taken off the map.
                            val id = UUID.randomUUID().toString()
                            idList.add(id)
                            apiList.add(fullTrim(api))
                            featureLayer.id = id
                            log { "$this: created layer ${featureLayer.id} for ${i.label}" }
                        }
                        mapViewModel.gisLayerEnabledStateMap[i.label] = true
                        mapViewModel.gisLayerUrlIds[i.label] = idList
                        mapViewModel.gisLayerUrls[i.label] = apiList
                    }
                }else {
                    log { "Feature layer ${i.label} disabled by default" }
                    // Disabled labels get empty id and URL lists rather than no entry. This keeps
                    // every label present in all three view model maps.
                    mapViewModel.gisLayerEnabledStateMap[i.label] = false
                    mapViewModel.gisLayerUrlIds[i.label] = ArrayList()
                    mapViewModel.gisLayerUrls[i.label] = ArrayList()
                }
            }
        }

        // Setup the GIS layers RecyclerView
        requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@MapFragment.context)
        }

        // Init adapter and connect with recycler view
        requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).adapter = GisLayersAdapter(ArrayList(featureList))

        //Setup the Recycler View for the Display Group
        requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@MapFragment.context)
        }

        //Setup the Recycler View for the Display Tags
        requireView().findViewById<RecyclerView>(R.id.display_tags_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@MapFragment.context)
        }

        //Show GIS Recycler View by Default since flags are false
        val openingGisLayers = requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view)
        // The GIS list is made visible here because setting the radio button checked below does
        // not run its click listener.
        openingGisLayers.visibility = View.VISIBLE

        // Flags button
        val flagsSet = requireView().findViewById<RadioButton>(R.id.flags)
        flagsSet.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // For Gis Layers
                    val gisLayers = requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view)
                    gisLayers.visibility = View.GONE

                    // For Flags List
                    val flagsView = requireView().findViewById<NestedScrollView>(R.id.map_drawer_flags_scrollview)
                    flagsView.visibility = View.VISIBLE

                    // userHasNoFlags is only read here, so the toast reflects whatever the last
                    // flag load left in it.
                    if(userHasNoFlags){
                        toast("You currently don't have any flags")
                    }
                }
            })

        val switchOn = requireView().findViewById<Switch>(R.id.show_flags_button)
        switchOn.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(
                compoundButton: CompoundButton?,
                value: Boolean
            ) {
                // switchOn changes visibility of "show" and "less" radio buttons

                if(value){
                    val showLess = requireView().findViewById<Group>(R.id.show_flags_group)
                    showLess.visibility = View.VISIBLE
                }else{
                    val showLess = requireView().findViewById<Group>(R.id.show_flags_group)
                    showLess.visibility = View.GONE
                }
                showFlagsOption = value

                // Flags are redrawn with a forced update so the new show option takes effect even
                // if the flag data has not changed.
                forceFlagUpdate = true

                log { "Show flags option changed" }
                showFlags()

            }
        })

        val gisLayerRadioButton = requireView().findViewById<RadioButton>(R.id.gis)
        gisLayerRadioButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).apply { visibility = View.VISIBLE }
                requireView().findViewById<NestedScrollView>(R.id.map_drawer_flags_scrollview).visibility = View.GONE
                // The adapter is rebuilt so every checkbox re-reads its state from the view model.
                requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).adapter = GisLayersAdapter(ArrayList(featureList))
            }
        })

        //Open Gis layers by Default since flags are false
        gisLayerRadioButton.isChecked = true

    }

    fun zoomMap(flagModel: FlagModelAWS){
        try {
            if (arguments != null) {
                // The location is "latitude,longitude"; the point takes x as longitude and y as
                // latitude. For example, "45.5,-122.6" gives Point(-122.6, 45.5).
                var locationString= flagModel.location!!.split(",")
                val longitude = locationString[1].toDouble()
                val latitude = locationString.first().toDouble()
                val point = Point(longitude, latitude, SpatialReferences.getWgs84())
                // Centring runs on the main looper after 500 ms at scale 2000, then the flags are
                // redrawn.
                Handler(Looper.getMainLooper()).postDelayed({
                    mapView?.setViewpointCenterAsync(
                        point,
                        2000.0
                    )
                    showFlags()
                }, 500)
            }
        } catch (ex: NumberFormatException) {
            println("went inside exception")
        }
    }

    //For Getting the Data out of Recycler View
    inner class GisLayersAdapter(private val dataList: ArrayList<FeatureLayerInfo>): RecyclerView.Adapter<GisLayersAdapter.FeatureLayerViewHolder>(), View.OnClickListener {
        fun removeFeatureLayer(params: ArrayList<String>) {
            val notFoundLayerForUrlMessage = "No layer in MapView for url:$params"

            for (param in params) {
                // Operational layers are read again for each id, so layers removed for an earlier
                // id are no longer seen.
                val layers = mapView?.map?.operationalLayers
                if (layers != null && layers.isNotEmpty()) {
                    for (layer in layers) {
                        log {isLayerShownOnMapMessage(layer,param)}
                        if (layer?.id == param) {
                            mapView?.map?.operationalLayers?.remove(layer)
                            log{layerRemovedMessage(layer)}
                        } else {
                            log{ notFoundLayerForUrlMessage}
                        }
                    }
                } else {
                    log{notFoundLayerForUrlMessage}
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onClick(p0: View?) {
            // bind puts the FeatureLayerInfo in the checkbox tag, so every click carries its own
            // layer row.
            val featureLayer = p0?.tag as FeatureLayerInfo
            if (mapViewModel.gisLayerEnabledStateMap[featureLayer.label] == true) {
                // Remove it
                removeFeatureLayer(mapViewModel.gisLayerUrlIds[featureLayer.label] as ArrayList<String>)
                mapViewModel.gisLayerEnabledStateMap[featureLayer.label] = false
                mapViewModel.gisLayerUrlIds[featureLayer.label] = ArrayList()
                mapViewModel.gisLayerUrls[featureLayer.label] = ArrayList()
                (p0 as CheckBox).isChecked = false

                log{removeFeatureAlertMessage(featureLayer)}
            } else {
                // Add it!
                val map = mapView?.map
                if ((map != null) && (map.operationalLayers != null)) {
                    val idList = ArrayList<String>()
                    val apiList = ArrayList<String>()

                    var errorCount = 0;
                    for(api in featureLayer.urls){
                        val table = ServiceFeatureTable(fullTrim(api))
                        // create the feature layer using the service feature table
                        val f = FeatureLayer(table)
                        // A table whose load status is not LOADED at this moment is skipped and
                        // counted, and it gets no id. Only layers that were added end up in the id
                        // and URL lists.
                        if((table.loadStatus.toString() != "LOADED")) {
                            errorCount+=1
                            log { layerErroredMessage(f, this, featureLayer) }
                            continue
                        }
                        val id = UUID.randomUUID().toString()
                        idList.add(id)
                        apiList.add(fullTrim(api))
                        f.id = id
                        map.operationalLayers.add(f)
                        log { layerAddedMessage(f,this, featureLayer) }
                        (p0 as CheckBox).isChecked = true
                    }
                    // The label is marked enabled whenever the map exists, even if some URLs were
                    // skipped. The toast below reports how many were skipped.
                    mapViewModel.gisLayerEnabledStateMap[featureLayer.label] = true
                    mapViewModel.gisLayerUrlIds[featureLayer.label] = idList
                    mapViewModel.gisLayerUrls[featureLayer.label] = apiList

                    if(errorCount>0){
                        toast(layersErroredMessage(errorCount, featureLayer))
                    }
                }
            }
        }


        inner class FeatureLayerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val label = itemView.findViewById<TextView>(R.id.item_title)

            fun bind(info: FeatureLayerInfo) {
                label.text = info.label
                val cb = itemView.findViewById<CheckBox>(R.id.isEnabled)
                // A label with no entry in the view model is shown unchecked.
                cb.isChecked = (mapViewModel.gisLayerEnabledStateMap[info.label] == true)
                cb.setOnClickListener(this@GisLayersAdapter)
                cb.tag = info
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureLayerViewHolder = FeatureLayerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_map_feature, parent, false))

        override fun onBindViewHolder(holder: FeatureLayerViewHolder, position: Int) = holder.bind(dataList[position])

        override fun getItemCount(): Int {
            return dataList.size
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        if (IS_LOAD_FLAG_FROM_MESSAGE) {
            // The flag is cleared before the message is handled, so a message-opened flag is
            // zoomed to only once.
            IS_LOAD_FLAG_FROM_MESSAGE = false
            if (arguments != null) {
                val flag = requireArguments().getString("flag")
                val flagUser = requireArguments().getString("flagUser")
                // Extract the data…
                val flagModel: FlagModelAWS = Gson().fromJson(flag, FlagModelAWS::class.java)
                val flagUserModel: FlagUserAWS = Gson().fromJson(flagUser, FlagUserAWS::class.java)
                if(flagModel != null && flagUserModel != null){
                    zoomMap(flagModel)
                }
            }
        }


        mapView?.resume()

        //GPS Location Receiver
        if (this::kGpsLocationReceiver.isInitialized) {
            // The GPS receiver is registered only after it has been created elsewhere.
            LocalBroadcastManager.getInstance(App.ctx).registerReceiver(
                kGpsLocationReceiver,
                IntentFilter(LocationUpdatesService.ACTION_BROADCAST)
            )
        }

        //Flag Receiver
        val flagReceiver = LocalBroadcastManager.getInstance(App.ctx)
        // One receiver handles save, delete and edit. It forces a flag refresh before redrawing.
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("saveFlag"))
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("deleteFlag"))
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("editFlag"))

        //Clear GraphicsOverlays Receiver
        flagReceiver.registerReceiver(
            clearGraphicsOverlaysReceiver,
            IntentFilter("clearGraphicsOverlays")
        )
        // A saved viewpoint is restored here only when onViewCreated has not already set one.
        if (!setViewpointInOnViewCreated) {
            val viewpoint = mapViewModel.viewpoint
            if (viewpoint != null) {
                log { "Restoring saved viewpoint" }
                mapView?.let { mapView ->
                    mapView.setViewpoint(viewpoint)
                    mapViewModel.scale?.let {
                        // A NaN scale falls back to 4000.
                        mapView.setViewpointScaleAsync(if (it.isNaN()) 4000.0 else it)
                    }
                }
            }
        }
        if (!LocationUpdatesService.RUNNING) {
            // Set text of on-off-site
            val onOffSiteButton =
                requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)
            if (onOffSiteButton != null) {
                // While location updates are not running, an "off site" or "center" label is reset
                // to "on site" with the tracking icon.
                if (onOffSiteButton.text() == stringRes(R.string.off_site) || onOffSiteButton.text() == stringRes(
                        R.string.center
                    )
                ) {
                    onOffSiteButton.setText(stringRes(R.string.on_site))
                    onOffSiteButton.setImage(R.drawable.button_location_tracking_black)
                }
            }
        }
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly by the user.
        imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        mapView?.let {
            setMapListeners(it)
        }
        loadFlagOptions()
    }

}
