package com.nordara.onstation.ui.map

import android.location.Location
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.LayerViewStatus
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.CSVFile
import com.nordara.onstation.e
import com.nordara.onstation.fullTrim
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

@ExperimentalStdlibApi
class MapFragment : Fragment() {
    private lateinit var projectsViewModel: ProjectsViewModel

    private lateinit var mapViewModel: MapViewModel
    private lateinit var userLocation: Location
    private lateinit var kInitialViewpoint: Viewpoint
    private var snapToUserLocation = false
    private var initialViewpointScale = 0.0
    private var userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    private val storage: Storage = Storage(App.ctx)
    private var stationFinderOpen = false
    private var loadingProjectDialog: AlertDialog? = null
    var ishideCrossMark = false

    private var lastGISLayerClickedOn: String = ""

    companion object {
        var mapView: MapView? = null
        private var projectCode: String? = null
        var csv: List<List<String>>? = null
        private var getLat: String? = null
        private var getLong: String? = null
        private var getStation: String? = null
        private var getStationLong: Long? = null
        private var getAlignment: String? = null
        private var projectName: String? = null
    }

    fun closeStationFinder() {
        stationFinderOpen = false
        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility = View.GONE

        val stationLayout: ConstraintLayout = requireView().findViewById(R.id.station_finder_layout)
        stationLayout.animate().translationY(1000f).start()

        val openStationFinderBtn: ImageView =
            requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.animate().translationY(0f).start()
    }

    private fun openStationFinder() {
        stationFinderOpen = true
        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
            View.VISIBLE

        val stationLayout: ConstraintLayout = requireView().findViewById(R.id.station_finder_layout)
        stationLayout.animate().translationY(0f).start()

        val openStationFinderBtn: ImageView =
            requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.animate().translationY(1000f).start()
    }

    /**
     * Unlike closeStationFinder, this removes the views from layout instead of sliding them off
     * screen.
     */
    private fun hideStationFinder() {
        stationFinderOpen = false

        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.station_finder_layout).visibility =
            View.GONE
        val openStationFinderBtn: ImageView = requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.visibility = View.GONE
    }

    /**
     * This does not set stationFinderOpen; only openStationFinder marks the finder as open.
     */
    private fun showStationFinder() {
        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.station_finder_layout).visibility =
            View.VISIBLE
        val openStationFinderBtn: ImageView = requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.visibility = View.VISIBLE
    }

    private fun showAddFlagLayer() {
        requireView().findViewById<Group>(R.id.add_flag_group).visibility = View.VISIBLE
    }

    private fun hideAddFlagLayer() {
        requireView().findViewById<Group>(R.id.add_flag_group).visibility = View.GONE
    }

    val isStationFinderOpen: Boolean
        get() {
            return stationFinderOpen
        }

    private fun setupMap() {
        log { "setupMap" }
        val mapView = MapFragment.mapView ?: return

        val enabledProject = projectsViewModel.enabledProject
        projectName = enabledProject?.fullName
        // With no enabled project, this stores the text "null" rather than a null.
        projectCode = enabledProject?.code.toString()
        val mAlignmentIndexViewpointScale = 16
        val project = enabledProject ?: return
        val directory =
            "${App.ctx.filesDir}/${project.fullName}/Project Files/"

        if (!storage.isDirectoryExists(directory))
            return

        val fileList: List<File> = storage.getFiles(directory)
        // Declared outside the loop, so a second matching file's bounds also cover the first
        // file's points.
        val laArr: ArrayList<Double> = ArrayList()
        val loArr: ArrayList<Double> = ArrayList()
        for (i in fileList.indices) {
            val file: File = fileList[i]
            val gpxName: String = file.name
            // contains() also matches any longer name that includes this text.
            if (!gpxName.contains("alignmentIndex.csv"))
                continue

            try {
                val stream: InputStream = FileInputStream(file)
                val onStationFile = CSVFile(stream)
                // The cast is unchecked, so rows are assumed to be string lists; an empty file
                // makes random() throw NoSuchElementException, which the catch below does not
                // cover.
                csv = onStationFile.read() as List<List<String>>
                val station = csv!!.random()
                // This tests the row count, not the column count: a two-row file sets only
                // coordinates, and any other size also reads station and alignment from the third
                // and fourth columns.
                if (csv!!.size == 2) {
                    getLat = station[0]
                    getLong = station[1]
                } else {
                    getLat = station[0]
                    getLong = station[1]
                    getStation = station[2]
                    getAlignment = station[3]
                    getStationLong = getStation!!.toLong()
                }

            } catch (e: NumberFormatException) {
                println("@7890 number format exception$getStationLong")
            }

            // Every row must start with two numbers; a header or blank value throws
            // NumberFormatException here, outside the try.
            for (station in csv!!) {
                laArr.add(station[0].fullTrim().toDouble())
                loArr.add(station[1].fullTrim().toDouble())
            }
            // Each starting bound lies beyond any degree value, so the first row replaces it.
            var minaLat: Double? = Double.MAX_VALUE
            var maxaLat = -Double.MAX_VALUE
            var minLong: Double? = Double.MAX_VALUE
            var maxLong = -1000.0
            repeat(laArr.size) {
                if (laArr[it] < minaLat!!) {
                    minaLat = laArr[it]
                }
                if (laArr[it] > maxaLat) {
                    maxaLat = laArr[it]
                }
                if (loArr[it] < minLong!!) {
                    minLong = loArr[it]
                }
                if (loArr[it] > maxLong) {
                    maxLong = loArr[it]
                }
            }

            val wgs84 = SpatialReferences.wgs84

            val alignmentIndexPointMin = minaLat?.let {
                minLong?.let { it1 ->
                    Point(
                        it, it1 - 0.005, SpatialReferences.wgs84
                    )
                }
            }
            val alignmentIndexPointMax = maxaLat?.let {
                maxLong?.let { it1 ->
                    Point(
                        it, it1 + 0.005, SpatialReferences.wgs84
                    )
                }
            }

            // Envelope takes xMin, yMin, xMax, yMax, so each point's y (column 1) becomes x and
            // its x (column 0) becomes y. Only column 1 gets the 0.005 padding, e.g.
            // -80.20..-80.10 becomes -80.205..-80.095.
            val alignmentIndexEnvelope =
                Envelope(
                    alignmentIndexPointMin?.y ?: 0.0,
                    alignmentIndexPointMin?.x ?: 0.0,
                    alignmentIndexPointMax?.y ?: 0.0,
                    alignmentIndexPointMax?.x ?: 0.0,
                    wgs84
                )

            // Create a map with the imagery basemap.
            val basemapType: Basemap.Type = Basemap.Type.IMAGERY
            // Midpoint of column 0, e.g. 25.0 and 25.2 give 25.1, passed to ArcGISMap as latitude.
            val latitude = (alignmentIndexPointMax?.x?.plus(alignmentIndexPointMin?.x ?: 0.0))?.div(2)
            val longitude = (alignmentIndexPointMax?.y?.plus(alignmentIndexPointMin?.y ?: 0.0))?.div(2)
            val levelOfDetail = mAlignmentIndexViewpointScale
            mapViewModel.basemapType = basemapType
            mapViewModel.latitude = latitude ?: 0.0
            mapViewModel.longitude = longitude ?: 0.0
            mapViewModel.levelOfDetail = levelOfDetail
            val map = ArcGISMap(basemapType, latitude ?: 0.0, longitude ?: 0.0, levelOfDetail)
            // recenter, snapToMapCenter and snapToUserLocation return early until this is set.
            kInitialViewpoint = Viewpoint(alignmentIndexEnvelope)
            map.initialViewpoint = Viewpoint(alignmentIndexEnvelope)
            // This runs once per matching file, so each one adds another pair of listeners to the
            // same view.
            setMapListeners(mapView)

            // With several matching files, the last one's map is the one shown.
            mapView.map = map
            mapViewModel.map = map
        }
    }

    private fun setMapListeners(map: MapView) {
        map.addViewpointChangedListener {
            val visibleArea: Polygon? = map.visibleArea
            if (visibleArea?.extent == null)
                return@addViewpointChangedListener

            // Viewpoint changes while the fragment is hidden leave the station finder untouched.
            if (!isVisible)
                return@addViewpointChangedListener

            // Rows with only two columns carry no station data, so the finder is hidden for them
            csv?.forEach { st ->
                if (st.size == 2) {
                    // The body runs once per row on every viewpoint change, so these calls repeat
                    // csv.size times.
                    setUpStationFinder(map)
                    showFlags()
                    hideStationFinder()
                } else {
                    setUpStationFinder(map)
                    showFlags()
                }
            }
        }

        map.addLayerViewStateChangedListener { layerViewStateChangedEvent ->
            layerViewStateChangedEvent?.let { event ->
                if (event.layerViewStatus.contains(LayerViewStatus.ACTIVE)) {
                    loadingProjectDialog?.dismiss()

                    mapView?.map?.basemap?.loadAsync()
                }

                // The dialog appears only once a GIS layer name has been recorded, with that name
                // as its title.
                if (event.layerViewStatus.contains(LayerViewStatus.LOADING) && lastGISLayerClickedOn.isNotEmpty()) {
                    loadingProjectDialog?.findViewById<TextView>(R.id.onstation_simple_dialog_title)?.text =
                        lastGISLayerClickedOn

                    loadingProjectDialog?.show()
                }

                if (event.layerViewStatus.contains(LayerViewStatus.ERROR)) {
                    toastError("Error loading layer")
                    val error = event.error
                    e { "error loading layer: $error" }

                    // The failed layer is removed and its drawer entry switched off and emptied,
                    // so the list no longer shows it loaded.
                    mapView?.map?.operationalLayers?.remove(event.layer)

                    loadingProjectDialog?.dismiss()

                    if (mapViewModel.gisLayerEnabledStateMap.containsKey(lastGISLayerClickedOn)) {
                        mapViewModel.gisLayerEnabledStateMap[lastGISLayerClickedOn] = false

                        mapViewModel.gisLayerUrlIds[lastGISLayerClickedOn]?.clear()
                        mapViewModel.gisLayerDataMap[lastGISLayerClickedOn]?.clear()
                        requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view)?.adapter?.notifyDataSetChanged()
                    }
                }

                if (event.layerViewStatus.contains(LayerViewStatus.NOT_VISIBLE)) {
                    loadingProjectDialog?.dismiss()
                }

                if (event.layerViewStatus.contains(LayerViewStatus.OUT_OF_SCALE)) {
                    loadingProjectDialog?.dismiss()
                }
            }
        }
    }

    private fun snapToUserLocation() {
        // A location fix that arrives before setupMap has built a viewpoint is ignored.
        if (!this::userLocation.isInitialized ||
            !this::kInitialViewpoint.isInitialized
        )
            return

        mapView?.setViewpoint(Viewpoint(
            Point(
                userLocation.longitude,
                userLocation.latitude,
                SpatialReferences.wgs84
            ),
            mapView?.mapScale ?: kInitialViewpoint.targetScale
        ))
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)?.text =
            stringRes(R.string.off_site)

        userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    }

    private fun zoomIn() {
        // These set absolute scales rather than stepping from the current one, so zoomOut moves
        // closer when the view is wider than 1:5000.
        mapView?.setViewpointScaleAsync(1000.0)
    }

    private fun zoomInMedium() {
        mapView?.setViewpointScaleAsync(3000.0)
    }

    private fun zoomOut() {
        mapView?.setViewpointScaleAsync(5000.0)
    }

    private fun recenter() {
        if (!this::kInitialViewpoint.isInitialized)
            return
        mapView?.setViewpointAsync(kInitialViewpoint)
    }

    private fun snapToMapCenter() {
        log { "snapToMapCenter" }

        if (!this::kInitialViewpoint.isInitialized)
            return

        mapView?.setViewpoint(kInitialViewpoint)
        mapView?.setViewpointScaleAsync(initialViewpointScale)
    }
}
