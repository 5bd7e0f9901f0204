package com.nordara.onstation.ui.map

import android.app.AlertDialog
import android.graphics.Color
import android.location.Location
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.utils.DistanceComparator
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.log
import com.nordara.onstation.e
import com.nordara.onstation.stringRes
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Messages passed to log and e in setUpStationFinder.
 */
private const val setUpStationFinderLog1 = """If user has chosen an alignment, but then cancelled choosing the
    ambiguous alignment, hide the 'alignment finder' menu and bring back
    alignment label and station label
"""
private const val setUpStationFinderLog6 = """At this point, with an alignment on the screen, show the alignment
    label and station above it, and the elevation above the alignment
    label on the right. If user taps on the alignment name on the left,
    show the dialogue to make an alignment selection
"""
private const val setUpStationFinderLog71 = "set to center"
private const val setUpStationFinderLog72 = "set to off-site"
private const val setUpStationFinderLog8 = "set user location to the map view center"
private const val setUpStationFinderLog9 = """Snap the map to the user's location/the project center the
    first time the map opens
"""
private const val setUpStationFinderLog10 = """Snap back to this same location afterwards if it's turned on
    from the on/off button being toggled
"""
private const val setUpStationFinderLog11 = """If we know which alignment is closest and second closest
    and it's not ambiguous what the alignment is
"""
private const val setUpStationFinderLog12 = "if we don't have the alignment data for the project, don't run"
private const val setUpStationFinderError114 = "could not add alignment points to map due to exception %s"
private const val setUpStationFinderLog116 = """If multiple alignments are close and it's ambiguous which is the
    one we want to use, hide the label containing alignment name
    and station, and only show elevation. Show the two options for
    which alignment the user is on the left side
"""

/**
 * Map screen that estimates station and offset along project alignments from the map center or the
 * user's location.
 */
class MapFragment : Fragment() {

    private var centerLatInDouble: Double? = null
    private var centerLatInDoubleLimit: String? = null
    private var centerLongInDouble: Double? = null
    private var centerLongInDoubleLimit: String? = null
    private var elevationInMeters: Double = 0.0
    private var kProjectCenterLocation: Location? = null
    private var kInitialViewpoint: Viewpoint? = null
    private var initialViewpointScale: Double = 0.0
    private var lastUpdate: Long = 0
    private var snapToUserLocation = false
    private var userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    private var useOffSiteStationFinderWithLocationTrackingOn = false

    lateinit var mapViewModel: MapViewModel

    private var cancelledAlignmentSelection = false
    var userIsMovingMap = false
    var stopSetup = false

    var forceStationFinderUpdate = false
    var ambiguousAlignment = false

    private var currentStationText: String? = null
    private var currentStationAlignment: String? = null
    /**
     * An empty string means no alignment has been chosen.
     */
    var chosenAlignment: String = ""

    private var userLocation: Location? = null
    var userDistance: Float = 0f

    private var centerLat: String? = null
    private var centerLong: String? = null

    private var kGraphicsOverlay: GraphicsOverlay = GraphicsOverlay()

    var showingCallout = false

    /**
     * Companion members are shared by every instance and outlive any single fragment.
     */
    companion object {
        private var csv: List<List<String>>? = null
        private var getStation: String? = null
        private var mapView: MapView? = null
        private var isItemSizeTwo = true
    }

    /**
     * Updates the station finder from the visible map area or the user's location and the
     * alignments saved for the current project.
     */
    fun setUpStationFinder(map: MapView) {
        var isChange = false
        // A forced update skips both the throttle and stopSetup. The flag is consumed here, so the
        // next ordinary call is throttled again.
        if (!forceStationFinderUpdate) {
            // Run at most once every 500 ms
            val currentTime = System.currentTimeMillis()
            if (lastUpdate != 0L) {
                // For example, a call at 1000 ms followed by one at 1300 ms returns early. A call
                // at 1600 ms runs.
                if (currentTime - lastUpdate < 500) {
                    return
                }
            } else {
                lastUpdate = System.currentTimeMillis()
            }
            if (stopSetup) {
                return
            }
        } else {
            isChange = true
            forceStationFinderUpdate = false
        }
        if (cancelledAlignmentSelection) {
            log { setUpStationFinderLog1 }

            val chooseAlignmentGroup =
                requireView().findViewById<Group>(R.id.choose_alignment_group)
            chooseAlignmentGroup?.visibility = View.GONE
            val mStationFinderInfoGroup =
                requireView().findViewById<Group>(R.id.station_finder_info_group)
            mStationFinderInfoGroup?.visibility = View.VISIBLE
        }
        val db = TinyDB(App.ctx)

        // last check time
        lastUpdate = System.currentTimeMillis()
        val polygon: Polygon = map.visibleArea
        val envelope: Envelope = polygon.extent
        val xMin = envelope.xMin
        val xMax = envelope.xMax
        val yMin = envelope.yMin
        val yMax = envelope.yMax

        // Web Mercator
        val spatialReference: SpatialReference = SpatialReference.create(102100)

        // project the center of the visible area to WGS84
        val newGeometry: Geometry = GeometryEngine.project(
            Point(
                (xMax + xMin) / 2,
                (yMax + yMin) / 2,
                spatialReference
            ), SpatialReferences.getWgs84()
        )

        val centerLocation: Envelope = newGeometry.extent
        // Captured once, on the first pass with a non-empty extent. The scale comes from the
        // companion mapView, not the map argument.
        if (kInitialViewpoint == null && !newGeometry.extent.isEmpty) {
            kInitialViewpoint = Viewpoint(newGeometry.extent)
            mapView?.let {
                initialViewpointScale = it.mapScale
            }
        }
        // just to be safe, useful with user location which has a scale to set the zoom level to
        // in other functions
        if (initialViewpointScale <= 0.01) {
            mapView?.let {
                initialViewpointScale = it.mapScale
            }
        }

        val center: Point = centerLocation.extent.center
        val mapCenterLocation = Location("map center")
        mapCenterLocation.latitude = center.y
        mapCenterLocation.longitude = center.x
        // if the project center was never defined, define it here
        if (kProjectCenterLocation == null) {
            kProjectCenterLocation = Location("Project Center").apply {
                latitude = center.y
                longitude = center.x
            }
        }

        centerLatInDouble = mapCenterLocation.latitude
        centerLongInDouble = mapCenterLocation.longitude

        // "%.6f" uses the default locale, so the decimal separator follows the device setting. Six
        // decimals of latitude is about 0.11 m.
        centerLatInDoubleLimit = "%.6f".format(centerLatInDouble)
        centerLongInDoubleLimit = "%.6f".format(centerLongInDouble)

        centerLat = mapCenterLocation.latitude.toString()
        centerLong = mapCenterLocation.longitude.toString()

        // The user location is used only when the setting is on and the map is not being dragged.
        val useUserLocationArithmeticInsteadOfMapCenter: Boolean =
            (db.getBoolean(R.string.use_user_location.stringRes()) && !userIsMovingMap)

        var hackLocation: Location? = null
        val useMapCenterLocation = {
            hackLocation = mapCenterLocation
        }

        // Local copy, so the mutable property can be smart-cast and read once.
        val userLocation = this.userLocation
        if (userLocation != null) {
            log { "Using the user's location for the station finder" }

            hackLocation = Location("User location")
            hackLocation!!.latitude = userLocation.latitude
            hackLocation!!.longitude = userLocation.longitude
        } else {
            useMapCenterLocation()
        }

        // Reset every pass. It becomes true only while the tracking service runs, the update was
        // not forced, and the user is 5 m or more from the map center.
        useOffSiteStationFinderWithLocationTrackingOn = false
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)?.let { button ->
            if (LocationUpdatesService.RUNNING && !isChange) {
                hackLocation?.let { trackedLocation ->
                    userDistance = trackedLocation.distanceTo(mapCenterLocation)
                    val distance = userDistance
                    log { """Closest distance to the alignment is $userDistance""" }

                    // more than 5 meters between the user and the map center
                    useOffSiteStationFinderWithLocationTrackingOn = if (distance > 4.99) {
                        log { setUpStationFinderLog71 }

                        button.setText(R.string.center.stringRes())
                        button.setImage(R.drawable.button_location_tracking_green)
                        true
                    } else {
                        log { setUpStationFinderLog72 }

                        button.setText(R.string.off_site.stringRes())
                        button.setImage(R.drawable.button_location_tracking_green)
                        false
                    }
                }
            }
        }

        // Defaults to the map center. The user location replaces it only when the setting is on,
        // the off-site mode is not active and a fix exists. The crosshair is hidden then, because
        // the center no longer matters.
        var stationFinderLocation: Location? = mapCenterLocation
        if (useUserLocationArithmeticInsteadOfMapCenter && !useOffSiteStationFinderWithLocationTrackingOn && this.userLocation != null) {
            log { setUpStationFinderLog8 }

            stationFinderLocation = this.userLocation!!
            requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
                View.GONE
        } else {
            log { setUpStationFinderLog9 }

            // Both flags are cleared here, so the snap step below is skipped on this pass. The
            // moved-away flag stays true, so later passes keep taking this branch while the user
            // location is not being used.
            if (isChange || userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn) {
                isChange = false
                snapToUserLocation = false
                userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = true

                // Throws if csv was never loaded. Once the loop ends, the crosshair is GONE if any
                // row has exactly two fields and VISIBLE otherwise. An empty csv leaves it
                // untouched. isItemSizeTwo becomes false if any row before the first two-field row
                // has another size.
                for (csvRow in csv!!) {
                    if (csvRow.size == 2) {
                        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
                            View.GONE
                        break
                    }
                    isItemSizeTwo = false
                    requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
                        View.VISIBLE
                }
            }
        }

        if (snapToUserLocation || isChange) {
            log { setUpStationFinderLog10 }

            if (snapToUserLocation) {
                snapToUserLocation = false
            }

            snapToUserLocation()
        }

        // 3 map units per dp is 3 m per dp in Web Mercator. Beyond that zoom the finder is closed
        // and hidden.
        if (map.unitsPerDensityIndependentPixel >= 3.0) {
            if (isStationFinderOpen()) {
                closeStationFinder()
                hideStationFinder()
            }
        } else {

            // The finder is not reopened while a callout shows or after the user closed it.
            if (!isStationFinderOpen() && !showingCallout && !mapViewModel.userExplicitlyClosedStationFinder) {

                // Runs show/open once per row until the first two-field row, which hides the
                // finder and stops the loop. The net result is hidden if any two-field row exists.
                // An empty csv changes nothing.
                for (csvRow in csv!!) {
                    if (csvRow.size == 2) {
                        isItemSizeTwo = true
                        hideStationFinder()
                        break
                    }
                    isItemSizeTwo = false
                    showStationFinder()
                    openStationFinder()
                }

            }
            // The callout flag suppresses exactly one pass, then clears.
            if (showingCallout) {
                showingCallout = !showingCallout
            }
        }

        // Get the alignment indices saved for the current project
        val currentProjectDb = TinyDB(App.ctx)
        val currentProjectName = currentProjectDb.getString(R.string.current_project_name.stringRes())
        val listOfAlignmentIndices =
            currentProjectDb.getString(currentProjectName + ProjectsViewModel.ALIGNMENT_INDICES)
        val hashMapOfAlignmentIndices =
            currentProjectDb.getString(currentProjectName + ProjectsViewModel.ALIGNMENT_INDICES_HASH_MAP)
        // Both the list and the per-alignment map must be saved. Otherwise nothing is computed.
        if (listOfAlignmentIndices.isNotEmpty() && hashMapOfAlignmentIndices.isNotEmpty()) {

            stationFinderLocation?.let { location ->
                // parse the data back from string to their respective classes
                val gson = Gson()
                // The casts are unchecked. Gson builds the lists from the TypeToken.
                val alignmentIndices = gson.fromJson(
                    listOfAlignmentIndices,
                    object : TypeToken<List<AlignmentIndex>>() {}.type
                ) as List<AlignmentIndex>

                val alignmentIndicesHashMap = gson.fromJson(
                    hashMapOfAlignmentIndices,
                    object :
                        TypeToken<LinkedTreeMap<String, List<AlignmentIndex>>>() {}.type
                ) as LinkedTreeMap<String, List<AlignmentIndex>>

                val textView = requireView().findViewById<TextView>(R.id.alignment_label)
                // The listener is replaced on each pass. Tapping clears the choice and forces an
                // update, which skips the throttle.
                textView?.setOnClickListener {
                    // Let the user pick the alignment again
                    chosenAlignment = ""
                    mapViewModel.userExplicitlyChoseAlignment = false
                    forceStationFinderUpdate = true
                    setUpStationFinder(map)
                }

                // When an ambiguous choice was made, only the chosen alignment's indices are
                // searched. A name missing from the map yields null, and then nothing below runs.
                val alignmentsToSearch = if (wasAmbiguousAlignmentChosen()) {
                    alignmentIndicesHashMap[chosenAlignment]
                } else {
                    alignmentIndices
                }
                val sortedStations = alignmentsToSearch?.sortedWith(DistanceComparator(location))

                sortedStations?.let { closestStations ->
                    if (closestStations.size >= 2) {
                        log { setUpStationFinderLog11 }

                        val closestStation_p1 = closestStations[0]
                        val closestStation_p2 = closestStations[1]
                        // closest station: red pin
                        val closestStationPin =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.RED, 6.0.toFloat())
                        closestStationPin.outline =
                            SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 6.0f)
                        // second closest station: blue pin
                        val closestStationsPin2 =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.BLUE, 6.0f)
                        closestStationsPin2.outline =
                            SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 6.0.toFloat())
                        // Throws if mapView is null. The overlay is added only when the map has no
                        // overlays, and the contains check prevents adding it twice.
                        if (mapView?.graphicsOverlays?.isEmpty()!!) {

                            val renderer = SimpleRenderer(
                                SimpleMarkerSymbol(
                                    SimpleMarkerSymbol.Style.X,
                                    Color.GREEN,
                                    6.0f
                                )
                            )

                            kGraphicsOverlay.renderer = renderer

                            try {
                                mapView?.graphicsOverlays?.let { graphicsOverlaysOfLayers ->
                                    if (!graphicsOverlaysOfLayers.contains(kGraphicsOverlay)) {
                                        graphicsOverlaysOfLayers.add(kGraphicsOverlay)
                                    }
                                }
                            } catch (exception: ArcGISRuntimeException) {
                                log { "Could not add the graphics overlay to the map" }
                                e { setUpStationFinderError114.format(exception.message) }
                            }

                        }

                        val alignmentClosestLatLong =
                            Point(
                                closestStation_p1.longitude_2,
                                closestStation_p1.latitude_2,
                                SpatialReferences.getWgs84()
                            )
                        val alignmentSecondClosestLatLong =
                            Point(
                                closestStation_p2.longitude_2,
                                closestStation_p2.latitude_2,
                                SpatialReferences.getWgs84()
                            )

                        Graphic(
                            alignmentClosestLatLong,
                            closestStationPin
                        )

                        Graphic(
                            alignmentSecondClosestLatLong,
                            closestStationsPin2
                        )

                        val userLatLongPin =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.TRIANGLE, 0xFF00FFFF.toInt(), 15.0f)
                        if (useUserLocationArithmeticInsteadOfMapCenter) {
                            Graphic(
                                Point(
                                    location.longitude,
                                    location.latitude,
                                    SpatialReferences.getWgs84()
                                ), userLatLongPin
                            )
                        } else {
                            Graphic(
                                center,
                                userLatLongPin
                            )
                        }

                        // closest index of every distinct alignment, nearest alignment first
                        val stationAlignmentHashMap = LinkedHashMap<String, AlignmentIndex>()
                        alignmentIndices
                            .sortedWith(DistanceComparator(location))
                            .forEach { thisDistinctAlignment ->
                                if (!stationAlignmentHashMap.containsKey(thisDistinctAlignment.stationAlignment)) {

                                    stationAlignmentHashMap[thisDistinctAlignment.stationAlignment] =
                                        thisDistinctAlignment
                                }
                            }
                        // Both nearest indices on one alignment means the alignment is taken as
                        // unambiguous.
                        if (closestStation_p1.stationAlignment == closestStation_p2.stationAlignment) {
                            ambiguousAlignment = false

                            log { setUpStationFinderLog6 }

                            if (useUserLocationArithmeticInsteadOfMapCenter) {
                                val elevationText =
                                    "Elev. " + (elevationInMeters * 3.280839895013123).toInt() + " FT"
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text =
                                    elevationText
                            } else {
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text =
                                    R.string.no_elevation.stringRes()
                            }

                            val mStationFinderInfoGroup =
                                requireView().findViewById<Group>(R.id.station_finder_info_group)
                            if (mStationFinderInfoGroup != null && mStationFinderInfoGroup.visibility == View.GONE) {
                                requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility =
                                    View.VISIBLE
                            }
                            val chooseAlignmentGroup =
                                requireView().findViewById<Group>(R.id.choose_alignment_group)
                            if (chooseAlignmentGroup != null && chooseAlignmentGroup.visibility == View.VISIBLE) {
                                requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility =
                                    View.GONE
                            }

                            // A is the closest index and B the second closest. Both become
                            // Locations so distanceTo gives meters.
                            val locationBetweenStations = Location("A")
                            locationBetweenStations.latitude = alignmentClosestLatLong.y
                            locationBetweenStations.longitude = alignmentClosestLatLong.x
                            val closestLocationNextToUser = Location("B")
                            closestLocationNextToUser.latitude = alignmentSecondClosestLatLong.y
                            closestLocationNextToUser.longitude = alignmentSecondClosestLatLong.x

                            // distance between A and B
                            val alignmentBearing =
                                locationBetweenStations.distanceTo(closestLocationNextToUser)
                            // distance between the user point and A
                            val closestStationToUserBearing =
                                location.distanceTo(locationBetweenStations)
                            // distance between the user point and B
                            val userBearing =
                                location.distanceTo(closestLocationNextToUser)

                            // In feet: the law of cosines gives the distance from A along A-B (beta)
                            // and the perpendicular offset of the user from that line (xIntercept)
                            val alignmentBearingFeet = alignmentBearing * 3.280839895013123
                            val closestStationToUserFeet = closestStationToUserBearing * 3.280839895013123
                            val beta =
                                ((alignmentBearingFeet.pow(2) + closestStationToUserFeet.pow(2) -
                                        (userBearing * 3.280839895013123).pow(2)) / (alignmentBearingFeet * 2))
                            val xIntercept = sqrt(
                                (closestStationToUserFeet.pow(2) - beta.pow(2))
                            ).toInt()

                            // These x/y values are WGS84 degrees. The spatial reference passed
                            // here only tags the points. Only x and y are read, for the side test,
                            // and the user point is the map center.
                            val locationACoordinates =
                                Point(
                                    alignmentClosestLatLong.x,
                                    alignmentClosestLatLong.y,
                                    spatialReference
                                )
                            val locationBCoordinates =
                                Point(
                                    alignmentSecondClosestLatLong.x,
                                    alignmentSecondClosestLatLong.y,
                                    spatialReference
                                )
                            val locationUserCoordinates =
                                Point(center.x, center.y, spatialReference)

                            val closestAlignmentX: Double = locationACoordinates.x
                            val closestAlignmentY: Double = locationACoordinates.y
                            val secondClosestAlignmentX: Double = locationBCoordinates.x
                            val secondClosestAlignmentY: Double = locationBCoordinates.y
                            val userX: Double = locationUserCoordinates.x
                            val userY: Double = locationUserCoordinates.y

                            val closestAlignmentStation =
                                closestStation_p1.station
                            val secondClosestAlignmentStation =
                                closestStation_p2.station
                            // Station along the line is A's station plus or minus beta. For
                            // example, station 1250 with beta 36 gives 1286 when stations rise
                            // from A to B, and 1214 when they fall.
                            val normalizedYPositionA =
                                (closestAlignmentStation - beta).toInt()
                            val normalizedYPositionB =
                                (closestAlignmentStation + beta).toInt()
                            // Station text as "hundreds+remainder" with the offset left (L),
                            // right (R) or on the centerline (CL)
                            val stationEstimate =
                                if (closestAlignmentStation < secondClosestAlignmentStation) {
                                    // Integer division truncates toward zero, so 1286 gives
                                    // "12+86" and 1205 gives "12+05" through the zero padding. A
                                    // value of -50 gives "0+50", because abs strips the sign from
                                    // the remainder.
                                    val stationHundreds = normalizedYPositionB / 100
                                    val remainder =
                                        abs(normalizedYPositionB - stationHundreds * 100)
                                    val remainderSCustom = if (remainder < 10) {
                                        "0$remainder"
                                    } else {
                                        "$remainder"
                                    }
                                    // cross product tells on which side of A -> B the point lies
                                    val side =
                                        (secondClosestAlignmentX - closestAlignmentX) * (userY - closestAlignmentY) -
                                                (userX - closestAlignmentX) * (secondClosestAlignmentY - closestAlignmentY)

                                    if (xIntercept == 0) {
                                        "$stationHundreds+$remainderSCustom CL"
                                    } else if (side > 0) {
                                        "$stationHundreds+$remainderSCustom ${xIntercept}L"
                                    } else {
                                        "$stationHundreds+$remainderSCustom ${xIntercept}R"
                                    }
                                } else {
                                    val stationHundreds = normalizedYPositionA / 100
                                    val remainder =
                                        abs(normalizedYPositionA - stationHundreds * 100)
                                    val remainderSCustom =
                                        if (remainder < 10) {
                                            "0$remainder"
                                        } else {
                                            "$remainder"
                                        }
                                    // cross product tells on which side of B -> A the point lies
                                    val side =
                                        (closestAlignmentX - secondClosestAlignmentX) * (userY - secondClosestAlignmentY) -
                                                (userX - secondClosestAlignmentX) * (closestAlignmentY - secondClosestAlignmentY)
                                    if (xIntercept == 0) {
                                        "$stationHundreds+$remainderSCustom CL"
                                    } else if (side > 0) {
                                        "$stationHundreds+$remainderSCustom ${xIntercept}L"
                                    } else {
                                        "$stationHundreds+$remainderSCustom ${xIntercept}R"
                                    }
                                }
                            currentStationText = stationEstimate
                            val station = requireView().findViewById<TextView>(R.id.station)
                            station.text = stationEstimate
                            requireView().findViewById<TextView>(R.id.alignment_label).text =
                                closestStations[0].stationAlignment
                            currentStationAlignment = closestStations[0].stationAlignment

                            // Limits map each alignment name to [begin, end] in station units. The
                            // check below runs only when both ends exist, and it compares against
                            // station plus beta.
                            val limits = currentProjectDb.getString(currentProjectName + ProjectsViewModel.STATION_LIMITS)

                            // If the station is outside the limits of the alignment or too far from it,
                            // clear the chosen alignment unless the user explicitly chose it
                            if (limits.isNotEmpty()) {
                                val limitsLinkedTree = Gson().fromJson(
                                    limits,
                                    object : TypeToken<LinkedTreeMap<String, List<Int>>>() {}.type
                                ) as LinkedTreeMap<String, List<Int>>

                                val closestStationLimitsPair = limitsLinkedTree[closestStations[0].stationAlignment]
                                val closestStationLimitBegin = closestStationLimitsPair?.get(0)
                                val closestStationLimitEnd = closestStationLimitsPair?.get(1)
                                if (closestStationLimitBegin != null) {
                                    if (closestStationLimitEnd != null) {
                                        // More than 300 ft off the line, or outside the limits,
                                        // drops an automatic choice. Being more than 300 ft off
                                        // also cancels an explicit one.
                                        if (xIntercept > 300 ||
                                            normalizedYPositionB < closestStationLimitBegin ||
                                            normalizedYPositionB > closestStationLimitEnd) {
                                            if (!mapViewModel.userExplicitlyChoseAlignment) {
                                                chosenAlignment = ""
                                            }
                                        }

                                        if (xIntercept > 300) {
                                            mapViewModel.userExplicitlyChoseAlignment = false
                                        }
                                    }
                                }
                            }
                        }
                        // the two closest stations belong to different alignments
                        else {
                            // After the user resolved an ambiguity, the two-choice panel is not
                            // shown again.
                            if (wasAmbiguousAlignmentChosen()) {
                                return
                            }
                            ambiguousAlignment = true
                            log { setUpStationFinderLog116 }

                            val mStationFinderInfoGroup =
                                requireView().findViewById<Group>(R.id.station_finder_info_group)
                            if (mStationFinderInfoGroup?.visibility == View.VISIBLE) {
                                requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility =
                                    View.GONE
                            }
                            val chooseAlignmentGroup =
                                requireView().findViewById<Group>(R.id.choose_alignment_group)
                            if (chooseAlignmentGroup?.visibility == View.GONE) {
                                requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility =
                                    View.VISIBLE
                            }

                            requireView().findViewById<TextView>(R.id.closest_station)
                                ?.apply {
                                    text = closestStations[0].stationAlignment
                                }
                            requireView().findViewById<TextView>(R.id.second_closest_station)
                                ?.apply {
                                    text = closestStations[1].stationAlignment
                                }

                            for (viewOfAlignmentName in arrayListOf(
                                requireView().findViewById<TextView>(R.id.closest_station),
                                requireView().findViewById<TextView>(R.id.second_closest_station)
                            )) {
                                viewOfAlignmentName?.apply {
                                    // The chosen name is read from the tapped view's text, so it
                                    // must match a key in the alignment map.
                                    setOnClickListener { clickedView ->
                                        chosenAlignment = (clickedView as TextView).text.toString()
                                        mapViewModel.userExplicitlyChoseAlignment = true
                                        forceStationFinderUpdate = true
                                        setUpStationFinder(map)
                                    }
                                }
                            }

                            // alignments visible on screen, nearest first
                            val header = ArrayList<AlignmentIndex>()
                            // Names of on-screen alignments, nearest first. Everything after the
                            // first two goes behind the "other" button. With four on screen, the
                            // third and fourth are listed.
                            val preceededByOtherButton = ArrayList<String>()
                            for (queryThisAlignmentIndex in stationAlignmentHashMap.values) {
                                if (checkIfAlignmentIsOnScreen(
                                        queryThisAlignmentIndex,
                                        envelope
                                    )
                                ) {
                                    header.add(queryThisAlignmentIndex)
                                    preceededByOtherButton.add(queryThisAlignmentIndex.stationAlignment)
                                }
                            }
                            var others: List<String>? =
                                null
                            if (preceededByOtherButton.size <= 2) {
                                // no other alignments found
                                requireView().findViewById<TextView>(R.id.other)?.visibility =
                                    View.GONE
                            } else if (preceededByOtherButton.size > 2) {

                                requireView().findViewById<TextView>(R.id.other)?.visibility =
                                    View.VISIBLE

                                others = preceededByOtherButton.subList(
                                    2,
                                    preceededByOtherButton.size
                                )
                            }
                            if (others.isNullOrEmpty()) {

                                requireView().findViewById<TextView>(R.id.other)?.visibility =
                                    View.GONE
                            }
                            others?.let { otherAlignments ->
                                if (otherAlignments.isNotEmpty()) {

                                    requireView().findViewById<TextView>(R.id.other)?.visibility =
                                        View.VISIBLE

                                    requireView().findViewById<TextView>(R.id.other)
                                        ?.apply {
                                            setOnClickListener {
                                                // Choices are fixed when the listener is set.
                                                // Picking one marks it as an explicit choice and
                                                // forces an update.
                                                val choices = otherAlignments.toTypedArray()
                                                AlertDialog.Builder(requireContext())
                                                    .setItems(choices) { _, which ->
                                                        chosenAlignment = choices[which]
                                                        mapViewModel.userExplicitlyChoseAlignment = true
                                                        forceStationFinderUpdate = true
                                                        setUpStationFinder(map)
                                                    }
                                                    .show()
                                            }
                                        }
                                } else {

                                    requireView().findViewById<TextView>(R.id.other)?.visibility =
                                        View.GONE

                                    requireView().findViewById<TextView>(R.id.other)
                                        ?.apply {
                                            setOnClickListener {
                                                val choices = stationAlignmentHashMap.keys.toTypedArray()
                                                AlertDialog.Builder(requireContext())
                                                    .setItems(choices) { _, which ->
                                                        chosenAlignment = choices[which]
                                                        mapViewModel.userExplicitlyChoseAlignment = true
                                                        forceStationFinderUpdate = true
                                                        setUpStationFinder(map)
                                                    }
                                                    .show()
                                            }
                                        }
                                }

                            }
                        }
                    }
                }
            }
        } else {

            log { setUpStationFinderLog12 }

        }
    }

}
