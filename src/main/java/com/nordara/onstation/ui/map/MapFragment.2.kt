package com.nordara.onstation.ui.map

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClient
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.arcgisruntime.symbology.Symbol
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaygoo.widget.RangeSeekBar
import com.nordara.onstation.App
import com.nordara.onstation.App.Companion.ctx
import com.nordara.onstation.BuildConfig
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagCategoryDO
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.data.dynamodb.FlagTypeDO
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.views.FlagDialog
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.log
import com.nordara.onstation.e
import com.nordara.onstation.showAlert
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import kotlin.concurrent.thread

const val existingMapLog = "Creating mapView with existing project viewpoint"

val mapViewCreationError = { e: ArcGISRuntimeException -> "Mapview creation failed: $e" }
const val graphicsOverlayAddLog = "ArcGISRuntimeException when adding graphics overlay"
val graphicsOverlayAddError =
    { e: ArcGISRuntimeException -> "Error adding graphics overlay: $e" }
const val graphicsOverlayArgLog =
    "IllegalArgumentException when adding graphics overlay"
val graphicsOverlayArgError =
    { e: Exception -> "Exception when adding graphics overlay: $e" }
val picturesTakenLog =
    { event: AnalyticsEvent -> "Pictures Taken event recorded: $event" }
const val receiverStartLog = "kGpsLocationReceiver start"
const val insideProjectLog = "GPS inside project"
const val outsideProjectLog = "GPS outside project"
const val snapLocationLog = "Snap location"
const val visibleAreaUpdateLog = "visibleArea != null"
const val useOffSiteStationFinderLimitsLog = "offsite map station finder limit"
const val setViewpointCompletedLog = "setViewpointCompleted"
val viewpointError = { e: Exception -> "Viewpoint error: $e" }
val flagCategoriesLoadError = { e: java.lang.Exception -> "Flag categories error loading: $e" }
const val flagsLoadedLog = "Loaded Flags"
val currentProjectLimitsError = { e: java.lang.Exception -> "Check Project Limits error: $e" }
const val onOffSiteFirstTimeLog = "onOffSite setOnClickListener - First time"
const val centerButtonLog = "onOffSite setOnClickListener - Center button"
const val centerAtUserLocationLog = "center at User Location"
const val moveToOffsiteLog = "onOffSite setOnClickListener - Move off site"
const val offsiteAdvisoryError =
    "If Location Tracking is enabled but the GPS coordinates from the device are not inside the project limits, user will be advised and OffSite button will be used to set the location.  Off Sie Station Finder Limits will also be enabled"

/**
 * Map screen: restores or builds the project map, checks GPS fixes against the stored project
 * limits, and drives flag placement either from the map centre or from the station finder.
 */
class MapFragment : Fragment() {
    private lateinit var mapViewModel: MapViewModel

    private var loadingProjectDialog: AlertDialog? = null

    /**
     * One overlay instance is reused across map rebuilds. checkProjectLimits clears all overlays,
     * after which this instance can be added again.
     */
    private val kGraphicsOverlay = GraphicsOverlay()
    private var topBarButtons = ArrayList<OnStationCompoundButton>()
    private var setViewpointInOnViewCreated = false
    private var setFlagMode = false
    private var userLocation: Location? = null
    private var elevationInMeters = 0.0

    private var centerLatInDoubleLimit: String? = null
    private var centerLongInDoubleLimit: String? = null
    private var centerLat: String? = null
    private var centerLong: String? = null
    private lateinit var kGpsLocationReceiver: BroadcastReceiver
    var userIsMovingMap = false
    var userJustMovedMap = false
    private var useOffSiteStationFinderWithLocationTrackingOn = false
    private var forceSnapToUserLocation = false
    var forceStationFinderUpdate = false
    var ambiguousAlignment = false
    var kFlagDialog: FlagDialog? = null
    var mapper: DynamoDBMapper? = null
    /**
     * Index into the four display groups built below; the list adapter writes it when a group is
     * tapped.
     */
    var DISPLAY_GROUP = 0

    companion object {
        /**
         * Shared across instances. The set_location listener rescans csv on each tap to set
         * isItemSizeTwo.
         */
        var csv: List<List<String>>? = null
        var mapView: MapView? = null
        var isItemSizeTwo = true
        var isItemSizeFour = false
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).hideSplashScreen()

        // mapView lives in the companion, so all instances share it and each view creation
        // replaces it.
        mapView = requireView().findViewById(R.id.map_view)

        loadingProjectDialog = AlertDialog.Builder(requireActivity())
            .setCancelable(false).setView(
                layoutInflater.inflate(
                    R.layout.onstation_simple_dialog, null
                ).apply {
                    findViewById<TextView>(R.id.onstation_simple_dialog_title).text =
                        ProjectDao().getCurrentProject()?.fullName
                }).create().apply {
                this.window?.apply {
                    clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }

        loadingProjectDialog?.show()
        (activity as MainActivity?)?.apply {
            setDialog50PercentWidth(loadingProjectDialog)
            showNavView()
        }

        // A map kept in the view model is rebuilt from its stored basemap, centre and level.
        // setupMap writes these together, and all must be non-null here.
        mapViewModel.map?.also {
            log { existingMapLog }
            try {
                // Marks a restored map. The on/off-site listener and centerAt read it, and
                // setupMap clears it once a map loads.
                setViewpointInOnViewCreated = true

                mapView?.apply {
                    // latitude and longitude are passed in the same order setupMap stored them:
                    // centre x first, then centre y.
                    map = ArcGISMap(
                        mapViewModel.basemapType!!,
                        mapViewModel.latitude!!,
                        mapViewModel.longitude!!,
                        mapViewModel.levelOfDetail!!
                    ).also {
                        if (mapViewModel.viewpoint != null) {
                            it.initialViewpoint = mapViewModel.viewpoint!!
                        } else {
                            it.initialViewpoint = Viewpoint(
                                -12466849.894440787,
                                5031490.833185673,
                                143640.5791166505
                            )
                        }
                    }
                }

                // The overlay is attached only to a MapView that has no overlays. The contains
                // check keeps the shared instance from being added twice.
                mapView?.also { map ->
                    if (map.graphicsOverlays.isEmpty()) {
                        // add only one GraphicsOverlay to the MapView
                        val pointSymbol: Symbol =
                            SimpleMarkerSymbol(
                                SimpleMarkerSymbol.Style.X,
                                Color.GREEN,
                                6F
                            )
                        // update the renderer of the GraphicsOverlay
                        kGraphicsOverlay.renderer = SimpleRenderer(pointSymbol)

                        if (!map.graphicsOverlays.contains(kGraphicsOverlay)) {
                            try {
                                map.graphicsOverlays.add(kGraphicsOverlay)
                            } catch (e: ArcGISRuntimeException) {
                                log { graphicsOverlayAddLog }
                                e { graphicsOverlayAddError.invoke(e) }
                            } catch (e: IllegalArgumentException) {
                                log { graphicsOverlayArgLog }
                                e { graphicsOverlayArgError.invoke(e) }
                            }
                        }
                    }
                }
            } catch (e: ArcGISRuntimeException) {
                e { mapViewCreationError.invoke(e) }
            }
            // Without a loading dialog, fall back to setting up the map
            loadingProjectDialog?.dismiss() ?: setupMap()
        } ?: run {
            setupMap()
        }

        topBarButtons.clear()
        topBarButtons.add(requireView().findViewById(R.id.display))
        topBarButtons.add(requireView().findViewById(R.id.add_flag))
        topBarButtons.add(requireView().findViewById(R.id.on_off_site))
        topBarButtons.add(requireView().findViewById(R.id.camera))
        // The zoom buttons stay hidden; hideAddFlagLayer keeps them GONE as well.
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_in).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_out).visibility = View.GONE

        // Locked closed blocks swipe gestures; the display button still opens the drawer through
        // openDrawer.
        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Listen for drawer status
        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                override fun onDrawerClosed(drawerView: View) {
                    showTopBarButtons()
                }

                override fun onDrawerOpened(drawerView: View) {
                    hideTopBarButtons()
                }
            })

        setupFeatureList()
        // Listen for display button
        requireView().findViewById<OnStationCompoundButton>(R.id.display)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
                            .isDrawerOpen(requireView().findViewById(R.id.map_drawer))
                    ) {
                        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
                            .closeDrawer(requireView().findViewById(R.id.map_drawer))
                    } else {
                        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
                            .openDrawer(requireView().findViewById(R.id.map_drawer))
                    }
                }
            })

        // Listen for add_flag button
        requireView().findViewById<OnStationCompoundButton>(R.id.add_flag)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setFlagMode = true
                    hideTopBarButtons()
                    requireView().findViewById<TextView>(R.id.map_title_context_label)
                        ?.setText(stringRes(R.string.move_map_to_center_flag))
                    requireView().findViewById<TextView>(R.id.map_title_context_label)
                        ?.visibility = View.VISIBLE
                    showAddFlagLayer()
                }
            })

        // Listen for camera button
        //
        // To support adding location data to the images that we get
        // back from the camera if the service is not running
        // we will ask the Activity to start it.
        val tinyDB = TinyDB(ctx)
        // Cleared on every view creation, so a location stored before this view existed is not
        // reused.
        tinyDB.putString(LocationUpdatesService.LAST_LOCATION, "")
        requireView().findViewById<OnStationCompoundButton>(R.id.camera)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The GPS receiver returns early while this flag is true.
                    mapViewModel.gettingLocationForImage = true
                    if (!LocationUpdatesService.RUNNING) {
                        activity?.apply {
                            (this as MainActivity).requestLocationUpdates()
                        }
                    }
                    mapViewModel.addedRenderer = false
                    dispatchTakePictureIntent()

                    // Amplify telemetry
                    val userName =
                        TinyDB(ctx).getString(getString(R.string.logged_in_user))
                    val projectName =
                        TinyDB(ctx).getString(stringRes(R.string.current_project_name))
                    val org = SharedPrefUtils.getStringData(activity, "organizationName")

                    // The event is recorded only when an organization name is stored.
                    if (!org.isNullOrBlank()) {
                        AnalyticsEvent.builder()
                            .name("Pictures Taken")
                            .addProperty("Project Name", projectName)
                            .addProperty("Company", org)
                            .addProperty("User Email", userName)
                            .build().also {
                                Amplify.Analytics.recordEvent(it)
                                log { picturesTakenLog(it) }
                            }
                    }
                }
            })

        // Set up flag dialog
        activity?.also {
            kFlagDialog = FlagDialog(it)
            kFlagDialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            kFlagDialog?.setHeaderTitleTextView(
                requireView().findViewById(R.id.map_title_context_label) as TextView
            )
        }

        requireView().findViewById<TextView>(R.id.set_location)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val alignmentString =
                        requireView().findViewById<TextView>(R.id.alignment_label).text.toString()
                    val stationString =
                        requireView().findViewById<TextView>(R.id.station).text.toString()
                    // Any row with exactly two columns selects the two-column path; for example,
                    // rows of 4 and then 2 columns give true. A null or empty csv keeps the
                    // previous value, which starts out true.
                    if (csv != null) {
                        for (item in csv!!) {
                            if (item.size == 2) {
                                isItemSizeTwo = true
                                break
                            }
                            isItemSizeTwo = false
                        }
                    }
                    if (isItemSizeTwo) {
                        isItemSizeTwo = true
                        if (!isStationFinderOpen()) {
                            activity?.apply {
                                MainActivity.hideKeyboard(this as Activity)
                            }
                            // Both values are set in checkProjectLimits; if it has not run yet,
                            // the !! throws.
                            kFlagDialog?.setLatitudeAndLongitude(
                                centerLatInDoubleLimit!!,
                                centerLongInDoubleLimit!!
                            )
                            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                0
                            )
                            kFlagDialog?.show()
                            // Clearing these flags after show() lets the soft keyboard attach to
                            // the dialog's input fields.
                            kFlagDialog?.window?.apply {
                                clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                                clearFlags(
                                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                )
                                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                                setLayout(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            }
                        }
                    } else if (isStationFinderOpen() || useOffSiteStationFinderWithLocationTrackingOn) {
                        if (ambiguousAlignment) {
                            toastError("Missing Location - Make sure Station Finder is displaying alignments and station info")
                        } else if (alignmentString.isNotEmpty() && stationString.isNotEmpty()) {
                            activity?.apply {
                                MainActivity.hideKeyboard(this as Activity)
                            }
                            isItemSizeFour = true
                            kFlagDialog?.setAlignmentAndStation(alignmentString, stationString)
                            // centerLat and centerLong are the unprojected centre values set in
                            // checkProjectLimits.
                            kFlagDialog?.setLatitudeAndLongitude(centerLat, centerLong)

                            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                0
                            )
                            kFlagDialog?.show()
                            kFlagDialog?.window?.apply {
                                clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                                clearFlags(
                                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                )
                                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                                setLayout(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            }
                            requireView().findViewById<TextView>(R.id.map_title_context_label)
                                ?.setText(stringRes(R.string.edit_flag_details))
                        } else {
                            toastError("No alignment and station available")
                        }
                    } else {
                        toastError("You must select an alignment and station with the station finder.")
                    }
                }
            })
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                setFlagMode = false
                requireView().findViewById<TextView>(R.id.map_title_context_label)
                    ?.visibility = View.GONE
                showTopBarButtons()
                hideAddFlagLayer()
            }
        })

        // Listen for on_off_site button
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)
            .setOnClickListener(OnOffSiteClickListener())

        // Listen for drawer cancel button
        requireView().findViewById<OnStationCompoundButton>(R.id.drawer_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Close the drawer
                    requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
                        .closeDrawer(requireView().findViewById(R.id.map_drawer))
                }
            })

        // Set GIS radio button checked by default on startup
        requireView().findViewById<RadioButton>(R.id.gis).isChecked = true
        // Set Background to transparent for drawer layout
        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
            .setScrimColor(Color.TRANSPARENT)
        // Reset the date range seekbar
        requireView().findViewById<RangeSeekBar>(R.id.date_range_seekbar).setProgress(0f, 99f);

        // Station finder button and close
        requireView().findViewById<ImageView>(R.id.open_station_finder)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mapViewModel.userExplicitlyClosedStationFinder = false
                    openStationFinder()
                }
            })

        requireView().findViewById<ImageView>(R.id.close_station_finder)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mapViewModel.userExplicitlyClosedStationFinder = true
                    closeStationFinder()
                }
            })

        // closeStationFinder may be skipped by its guards; hideStationFinder then hides the panel
        // regardless.
        closeStationFinder()
        hideStationFinder()

        // Show lastKnownLocation
        if (LocationUpdatesService.RUNNING) {
            // Location display starts only when the service is already running and on-map location
            // is enabled.
            if (mapViewModel.showUserLocationOnMap) {
                mapView?.locationDisplay?.startAsync()
            }
        }

        val myStringArray: ArrayList<String> = arrayListOf("New Flags", "New Chats", "Open", "Closed")
        requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.apply {
            layoutManager = LinearLayoutManager(this@MapFragment.context)
        }
        requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.apply {
            // Built with DISPLAY_GROUP at view creation; a tap replaces the adapter with a fresh
            // one.
            adapter = FlagMenuAdapter(myStringArray, DISPLAY_GROUP)
        }

        kGpsLocationReceiver = object : BroadcastReceiver() {
            val tinyDb = TinyDB(ctx)
            override fun onReceive(context: Context, intent: Intent?) {
                log { receiverStartLog }
                val location =
                    intent?.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION) as Location
                userLocation = location
                // While a picture is being taken, the fix is kept in userLocation, but the badge,
                // the limits test and snapping are all skipped.
                if (mapViewModel.gettingLocationForImage) {
                    return
                } else if (location.accuracy > 10) {
                    requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy)
                        .setImage(R.drawable.icon_gps_signal_low)
                } else if (location.accuracy > 5) {
                    requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy)
                        .setImage(R.drawable.icon_gps_signal_medium)
                } else {
                    requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy)
                        .setImage(R.drawable.icon_gps_signal_high)
                }
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy).visibility =
                    View.VISIBLE
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy)
                    .setText(stringRes(R.string.gps))
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy)
                    .setTextColor(
                        ContextCompat.getColor(ctx, R.color.white)
                    )

                elevationInMeters = location.altitude

                // Check GPS Location within Project Limit
                val projectName = tinyDb.getString(stringRes(R.string.current_project_name))
                // Limits are stored under the project name plus the PROJECT_LIMITS suffix. With
                // nothing stored, the test below is skipped and the fix only updates the badge and
                // the elevation.
                val limitsJson = tinyDb.getString(projectName + ProjectsViewModel.PROJECT_LIMITS)
                if (limitsJson.isNotEmpty()) {
                    val currentProjectLimits: List<Double> =
                        Gson().fromJson(
                            limitsJson,
                            object : TypeToken<List<Double>>() {}.type
                        )
                    // The stored order is minLatitude, maxLatitude, minLongitude, maxLongitude. A
                    // list shorter than four throws IndexOutOfBoundsException during
                    // destructuring.
                    val (
                        minLatitude,
                        maxLatitude,
                        minLongitude,
                        maxLongitude,
                    ) = currentProjectLimits

                    // If location is outside project
                    if (location.latitude > maxLatitude
                        || location.latitude < minLatitude
                        || location.longitude < minLongitude
                        || location.longitude > maxLongitude
                    ) {
                        log { outsideProjectLog }
                        requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy).visibility =
                            View.GONE
                        // Leaving the limits hides the badge, switches to off-site handling and
                        // stops location updates if the service is running.
                        handleLocationUpdateOutsideProject()
                        if (LocationUpdatesService.RUNNING) {
                            activity?.apply {
                                (this as MainActivity).removeLocationUpdates()
                            }
                        }
                    }
                    // If user location is inside project
                    else {
                        log { insideProjectLog }
                        // Off site with an untouched map always snaps; otherwise only a forced snap does
                        if ((userIsMovingMap
                                    || userJustMovedMap
                                    || requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).text()!! != stringRes(
                                R.string.off_site
                            ))
                            && !forceSnapToUserLocation
                        ) {
                            // In the not-snapping case, use_user_location goes false and the fix
                            // is dropped, so the center button does nothing until the next
                            // broadcast. The station finder is refreshed if the map has a visible
                            // extent.
                            tinyDb.putBoolean(stringRes(R.string.use_user_location), false)
                            userLocation = null
                            requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)
                                .setText(stringRes(R.string.center))
                            mapView?.apply {
                                if (visibleArea != null && visibleArea.extent != null) {
                                    forceStationFinderUpdate = true
                                    setUpStationFinder(this)
                                }
                            }
                            return
                        }

                        log { snapLocationLog }
                        tinyDb.putBoolean(stringRes(R.string.use_user_location), true)
                        // forceSnapToUserLocation is a one-shot flag set by the center button; it
                        // is cleared here once the zoom has started.
                        if (forceSnapToUserLocation) {
                            forceSnapToUserLocation = false
                            zoomIn()
                        }
                        // This snap consumes a pending moved-map flag, so on the next fix only
                        // userIsMovingMap and the button label decide.
                        if (userJustMovedMap) {
                            userJustMovedMap = false
                        }
                        mapView?.apply {
                            // Update and show location
                            if (locationDisplay != null && !locationDisplay.isStarted) {
                                locationDisplay.startAsync()
                            }
                        }

                        // Request a station finder update
                        mapView?.apply {
                            // Here the flag is only raised; setUpStationFinder is not called on
                            // this path, unlike in the not-snapping branch above.
                            if (visibleArea != null && visibleArea.extent != null) {
                                log { visibleAreaUpdateLog }
                                forceStationFinderUpdate = true
                            }
                        }
                    }
                }
            }
        }

        val dynamoDBClient = AmazonDynamoDBAsyncClient(
            CognitoCredentialsProvider(
                "IDENTITY_POOL_ID_PLACEHOLDER",
                Regions.US_EAST_1
            )
        )
        mapper = DynamoDBMapper.builder()
            .dynamoDBClient(dynamoDBClient)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .build()

        val eav = DynamoDBScanExpression()

        try {
            // kotlin.concurrent.thread applies a priority only when it is above zero, so -1 leaves
            // the default priority. The non-daemon thread keeps both scans off the main thread,
            // where Android does not allow network calls.
            thread(
                start = true,
                isDaemon = false,
                contextClassLoader = null,
                priority = -1
            ) {
                val flagCategories: PaginatedScanList<FlagCategoryDO>? =
                    mapper?.scan(FlagCategoryDO::class.java, eav)

                val flagTypes: PaginatedScanList<FlagTypeDO>? =
                    mapper?.scan(FlagTypeDO::class.java, eav)

                // Both scans must return rows; otherwise the stored "flags" value is left as it
                // was.
                if (flagCategories != null && flagTypes != null && flagTypes.isNotEmpty() && flagCategories.isNotEmpty()) {
                    val flagList = ArrayList<FlagModel>()
                    // Joins categories to types on categoryId and adds one FlagModel per matching
                    // pair, so a category with types A and B yields two entries. Pairs where
                    // either categoryId is null are skipped. typeId and both names must be
                    // non-null, or the !! throws on this worker thread.
                    flagCategories.forEach { fcdo ->
                        flagTypes.forEach { ftdo ->
                            if (fcdo.categoryId != null && ftdo.categoryId != null) {
                                if (fcdo.categoryId!! == ftdo.categoryId!!) {
                                    flagList.add(
                                        FlagModel(
                                            fcdo.categoryId!!,
                                            ftdo.typeId!!,
                                            fcdo.name!!,
                                            ftdo.name!!,
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // An empty join also leaves the previous "flags" value in place rather than
                    // storing an empty list.
                    if (flagList.isNotEmpty()) {
                        TinyDB(ctx).putString("flags", Gson().toJson(flagList))
                    }
                }
            }
        } catch (e: Exception) {
            e { flagCategoriesLoadError(e) }
            toastError("Error loading flag categories")
        }

        loadFlags()

        // An empty subclass keeps the default map gestures.
        mapView?.apply {
            setOnTouchListener(object : DefaultMapViewOnTouchListener(this@MapFragment.context, mapView) {})
        }

    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun hideTopBarButtons() {
        // The on/off-site button is left untouched while location tracking is on; return@forEach
        // only skips to the next button.
        topBarButtons.forEach {
            if (it.id == R.id.on_off_site
                && TinyDB(ctx).getBoolean(getString(R.string.use_location_tracking_key))
            ) {
                return@forEach
            }
            // Buttons become INVISIBLE and keep their space. showTopBarButtons restores only
            // visibility, so the sizes and margins set here remain.
            it.setTextColor(Color.WHITE)
            it.setTextSizeSeek(0f)
            it.iconHeight = 25
            it.iconWidth = 25
            it.setImageSize(25, 25)
            it.marginStart = 8
            it.marginEnd = 8
            it.marginBottom = 1
            it.setCompoundDrawablePadding(1)
            it.visibility = View.INVISIBLE
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showTopBarButtons() {
        topBarButtons.forEach {
            if (it.id == R.id.on_off_site
                && TinyDB(ctx).getBoolean(getString(R.string.use_location_tracking_key))
            ) {
                return@forEach
            }
            it.visibility = View.VISIBLE
        }
    }

    /**
     * The station finder views are hidden on every outside fix. The advisory, the tracking key and
     * userIsMovingMap are set only on the first one. With userIsMovingMap true, later inside fixes
     * do not snap unless forced.
     */
    private fun handleLocationUpdateOutsideProject() {
        requireView().findViewById<View>(R.id.station_finder).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.open_station_finder).visibility = View.INVISIBLE

        if (!useOffSiteStationFinderWithLocationTrackingOn) {
            userIsMovingMap = true
            useOffSiteStationFinderWithLocationTrackingOn = true
            TinyDB(ctx).putBoolean(
                getString(R.string.use_location_tracking_key),
                true
            )
            this.requireActivity().showAlert(
                stringRes(R.string.location), getString(R.string.off_site_map_limit_advisory)
            )
            closeStationFinder()
            hideStationFinder()
        }
    }

    /**
     * This is a no-op while a forced snap is pending or flag mode is on. hideStationFinder below
     * sets the same views with no guard.
     */
    fun closeStationFinder() {
        if (!forceSnapToUserLocation && !setFlagMode) {
            requireView().findViewById<ConstraintLayout>(R.id.sf_top).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.sf_bottom).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.open_station_finder).visibility = View.VISIBLE
        }
    }

    private fun openStationFinder() {
        requireView().findViewById<ConstraintLayout>(R.id.sf_top).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.sf_bottom).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.open_station_finder).visibility = View.GONE
    }

    private fun hideStationFinder() {
        requireView().findViewById<ConstraintLayout>(R.id.sf_top).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.sf_bottom).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.open_station_finder).visibility = View.VISIBLE
    }

    private fun showAddFlagLayer() {
        requireView().findViewById<OnStationCompoundButton>(R.id.display).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.add_flag).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.camera).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_in).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_out).visibility = View.GONE
        requireView().findViewById<View>(R.id.station_finder).visibility =
            View.GONE

        requireView().findViewById<OnStationCompoundButton>(R.id.select_flag).apply {
            requireView().findViewById<ConstraintLayout>(R.id.set_location_layout).visibility = View.VISIBLE
            visibility = View.VISIBLE
            setOnClickListener() {
                mapViewModel.selectedFlagItem = null
                mapViewModel.addedRenderer = false
                findNavController().navigate((R.id.action_nav_map_to_nav_add_flag))
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.map_flag_mode).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.map_crosshair).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.open_station_finder).visibility = View.GONE
    }

    private fun hideAddFlagLayer() {
        requireView().findViewById<OnStationCompoundButton>(R.id.display).visibility =
            View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.add_flag).visibility =
            View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.camera).visibility =
            View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_in).visibility =
            View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_out).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.station_finder).visibility =
            View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.select_flag).visibility =
            View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.map_flag_mode).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.map_crosshair).visibility = View.GONE
        requireView().findViewById<View>(R.id.open_station_finder).visibility = View.VISIBLE
    }

    /**
     * The finder counts as open only when both halves are visible.
     */
    fun isStationFinderOpen(): Boolean {
        return requireView().findViewById<ConstraintLayout>(R.id.sf_top).visibility == View.VISIBLE && requireView().findViewById<ConstraintLayout>(
            R.id.sf_bottom
        ).visibility == View.VISIBLE
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun setupMap() {
        // A toast warns when the build key differs from the resource key. The key is set again
        // below in either case.
        if (BuildConfig.MAPS_API_KEY != stringRes(R.string.arcgis_maps_api_key)) {
            // Warn the user when the configured API key differs
            Toast.makeText(
                ctx,
                getString(
                    R.string.error_invalid_mapsapikey
                ),
                Toast.LENGTH_LONG
            ).show()
            // Authenticate with ArcGIS Maps APi Client using API key
            ArcGISRuntimeEnvironment.setApiKey(BuildConfig.MAPS_API_KEY)
        }
        activity?.also {
            val translucent = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.window.apply {
                    addFlags(
                        translucent or
                                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    )

                }
            }

        }

        // A null map leaves the MapView and the view model as they are, and no load listener is
        // added.
        val map: ArcGISMap? = from(
            TinyDB(ctx).getString(
                stringRes(R.string.current_project_name)
            )
        )

        // Authenticate with ArcGIS Maps API Client using API key
        ArcGISRuntimeEnvironment.setApiKey(BuildConfig.MAPS_API_KEY)

        map?.apply {
            mapView?.map = this
            mapViewModel.map = this
            mapViewModel.mapJson = toJson()

            mapView?.let {
                // basemap must be non-null. levelOfDetail is the current scale truncated to Int.
                mapViewModel.basemapType = basemap!!.initialLoadSettings.preferredPortalItemMapType
                mapViewModel.levelOfDetail = it.mapScale.toInt()
                mapViewModel.latitude = it.map.initialViewpoint?.targetGeometry?.extent?.center?.x
                mapViewModel.longitude = it.map.initialViewpoint?.targetGeometry?.extent?.center?.y
            }

        }
        // Only a LOADED map moves the viewpoint; any other status does nothing.
        map?.addDoneLoadingListener {
            if (map.loadStatus == LoadStatus.LOADED) {
                if (map.initialViewpoint != null) {
                    try {
                        setViewpointInOnViewCreated = false
                        mapView?.apply {
                            setViewpointAsync(map.initialViewpoint!!).also {
                                it.addDoneListener {
                                        // With no overlays yet, this path zooms, checks limits and
                                        // returns without adding the overlay.
                                        if (graphicsOverlays.isEmpty()) {
                                            zoomIn()
                                            checkProjectLimits()
                                            return@addDoneListener
                                        }
                                        // add only one GraphicsOverlay to the MapView
                                        val pointSymbol: Symbol =
                                            SimpleMarkerSymbol(
                                                SimpleMarkerSymbol.Style.X,
                                                Color.GREEN,
                                                6F
                                            )
                                        // update the renderer of the GraphicsOverlay
                                        kGraphicsOverlay.renderer = SimpleRenderer(pointSymbol)
                                        if (!graphicsOverlays.contains(kGraphicsOverlay)) {
                                            try {
                                                graphicsOverlays.add(kGraphicsOverlay)
                                            } catch (e: ArcGISRuntimeException) {
                                                e { graphicsOverlayAddError.invoke(e) }
                                            }
                                        }

                                        log { setViewpointCompletedLog }
                                        zoomIn()
                                    }
                            }
                            // This runs as soon as the viewpoint change starts, not after it
                            // completes, so the limits check can run twice per load.
                            checkProjectLimits()

                        }
                    } catch (e: Exception) {
                        e { viewpointError(e) }
                    }
                } // pertains to setting viewpoint
                else {
                    // Fallback viewpoint for a project map that has no initial viewpoint.
                    mapView?.setViewpointAsync(
                        Viewpoint(
                            -12465000.0,
                            5027000.0,
                            122304396.32
                        )
                    )?.also {
                        it.addDoneListener {
                            zoomIn()
                            checkProjectLimits()
                        }
                    }
                }
            }
        }
    }
    /**
     * Scale and centre are set by two separate async calls.
     */
    private fun zoomIn() {
        mapView?.apply {
            setViewpointScaleAsync(mapViewModel.scale)
            setViewpointCenterAsync(
                Point(openFileLocation.x, openFileLocation.y)
            )
        }
    }

    /**
     * Fills the flags only when the list is empty. It reads the stored "Flag" list, keeps the
     * FlagObject entries and caches them as JSON under "FlagsKey". All of this runs on a worker
     * thread.
     */
    fun loadFlags() {
        thread(
            start = true,
            isDaemon = false,
            contextClassLoader = null,
            priority = -1
        ) {
            try {
                if (mapViewModel.flags.isNullOrEmpty()) {
                    TinyDB(ctx).getListObject("Flag", FlagObject::class.java).forEach {
                        if (it is FlagObject) mapViewModel.flags.add(it)
                    }
                    val json = Gson().toJson(mapViewModel.flags)
                    SharedPrefUtils.saveStringData(activity, "FlagsKey", json)
                    log { flagsLoadedLog }
                }
            } catch (e: Exception) {
                e { flagCategoriesLoadError(e) }
            }
        }
    }

    // Check Project Limits and Zoom if valid for region
    private fun checkProjectLimits() {
        try {
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            val currentProjectLimits: MutableList<Double>? =
                    Gson().fromJson(
                        TinyDB(App.ctx).getString(projectName + ProjectsViewModel.PROJECT_LIMITS),
                        object : TypeToken<MutableList<Double>>() {}.type
                    )

            // Update centerButton
            val point = Point(
                (mapView?.centerX)!!,
                (mapView?.centerY)!!
            )
            // The centre is projected into WKID 27700. y feeds centerLatInDoubleLimit and x feeds
            // centerLongInDoubleLimit; the two-column flag path passes both to the dialog.
            val wgs = SpatialReference.create(27700)
            val projectPoint = GeometryEngine.project(point, wgs) as Point
            centerLatInDoubleLimit = projectPoint.y.toString()
            centerLongInDoubleLimit = projectPoint.x.toString()

            // The envelope spans the points (limit 0, limit 1) and (limit 2, limit 3) of the
            // stored list.
            val graphicPoint = Point(currentProjectLimits!![0], currentProjectLimits[1])
            val otherPoint = Point(currentProjectLimits[2], currentProjectLimits[3])
            val extent = Envelope(graphicPoint, otherPoint)
            mapView?.apply {
                // Only the centre of the visible extent is tested, so the view can overlap the
                // limits while its centre lies outside them.
                if (!visibleArea.extent.isEmpty) {
                    val extentCenter = visibleArea.extent.center
                    val relationship =
                        GeometryEngine.contains(extent, extentCenter)
                    // The alert appears only when tracking is off. Tracking is then forced on and
                    // the view zooms to the limits at five times the zoom factor. When that
                    // finishes, location display stops, all overlays are cleared and the map is
                    // rebuilt.
                    if (!relationship) {
                        (activity as MainActivity?)?.apply {
                            if (!TinyDB(ctx).getBoolean(getString(R.string.use_location_tracking_key))) {
                                this.showAlert(
                                    "", "Project limit reached"
                                ) { d, w ->
                                    activity?.apply {
                                        (this as MainActivity).removeLocationUpdates()
                                    }
                                }
                            }
                            setViewpointInOnViewCreated = false
                            useOffSiteStationFinderWithLocationTrackingOn = true
                            mapView?.apply {
                                TinyDB(ctx).putBoolean(
                                    getString(R.string.use_location_tracking_key),
                                    true
                                )
                                setViewpointAsync(
                                    Viewpoint(
                                        extent, (5 * openFileLocation.zoomFactor)
                                    )
                                ).apply {
                                    addDoneListener {
                                        log { useOffSiteStationFinderLimitsLog }
                                        locationDisplay.stop()
                                        graphicsOverlays.clear()
                                        closeStationFinder()
                                        hideStationFinder()
                                        setUpOffSite()
                                        setupMap()
                                    }
                                }
                            }

                        }
                        // These lines run right away, before the zoom above completes, so setupMap
                        // runs both here and in the done listener.
                        until(graphicPoint, otherPoint, onlyMove = true)
                        currentProjectLimits.clear()
                        // Once the key is deleted, later GPS fixes skip the limits test, and later
                        // calls here end in the catch.
                        tinydb.deleteForKey(projectName + ProjectsViewModel.PROJECT_LIMITS)

                        // Zoom to current project map center
                        zoomIn()
                        setupMap()
                    } else {
                        // These are unprojected map-centre values, used by the station-finder flag
                        // path. The two-column path uses the projected values instead.
                        centerLat = mapView?.centerX.toString()
                        centerLong = mapView?.centerY.toString()
                    }
                }
            }
            // This clears only the parsed copy; the stored JSON is untouched.
            currentProjectLimits?.clear()
        } catch (e: java.lang.Exception) {
            e { currentProjectLimitsError(e) }
            // Any failure, including missing limits, removes the key built from the
            // current_project_name string plus PROJECT_LIMITS.
            tinydb.deleteForKey(
                stringRes(R.string.current_project_name) + ProjectsViewModel.PROJECT_LIMITS
            )
        }
    }

    private fun setupFeatureList() {
        val drawerLayout = requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
        requireView().apply {
            findViewById<ConstraintLayout>(R.id.features_list).apply {
                findViewById<RadioButton>(R.id.gis)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {
                            // The drawer closes two seconds after either radio button is checked;
                            // unchecking does nothing.
                            drawerLayout.postDelayed(Runnable {
                                drawerLayout.closeDrawer(findViewById(R.id.map_drawer))
                            }, 2000);

                        }

                    }
                findViewById<RadioButton>(R.id.mercator)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {
                            drawerLayout.postDelayed(Runnable {
                                drawerLayout.closeDrawer(findViewById(R.id.map_drawer))
                            }, 2000);

                        }

                    }

            }
        }
    }

    //region ListItem
    data class ListItem(val groupName: String, val imageId: Int)
    //endregion

    inner class FlagMenuAdapter(
        list: MutableList<String>,
        group: Int
    ) : RecyclerView.Adapter<FlagMenuAdapter.FlagAdapterViewHolder>() {

        //region MyAdapterViewHolder
        inner class FlagAdapterViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {
            private var view: View = v
            lateinit var listItem: ListItem
            private val kContentView: View
                get() {
                    return view
                }
            private val kContentTxtView: TextView
                get() {
                    return view.findViewById(R.id.flag_group_list_item_txt_view)
                }

            /**
             * imageId holds the adapter position, so a row is highlighted when its position equals
             * DISPLAY_GROUP.
             */
            fun bindData(db: ListItem) {
                listItem = db
                // check for selected group
                var isItemSelected = listItem.imageId == DISPLAY_GROUP
                kContentTxtView.setTextColor(Color.DKGRAY)
                kContentTxtView.text = db.groupName
                if (isItemSelected) {
                    kContentView.setBackgroundColor(ctx.getColor(R.color.transparentGray))
                } else {
                    kContentView.background = ColorDrawable(Color.TRANSPARENT)
                }
                view.setOnClickListener {
                    // Stores the position as the legend filter; for example, tapping "Open" stores
                    // "2".
                    DISPLAY_GROUP = listItem.imageId
                    view.findViewById<TextView>(R.id.flag_group_list_item_txt_view).setTextColor(Color.RED)
                    updateSelectedGroup()
                    TinyDB(ctx).putString("LegendFilter",listItem.imageId.toString())
                }

            }

            /**
             * Swapping in a new adapter rebinds every row, so the highlight follows DISPLAY_GROUP.
             * The row must still be attached to the RecyclerView for the parent cast.
             */
            @RequiresApi(Build.VERSION_CODES.M)
            private fun updateSelectedGroup() {
                view.findViewById<TextView>(R.id.flag_group_list_item_txt_view)
                    .setCompoundDrawableTintList(ctx.getColorStateList(R.color.gray))

                (view.parent as RecyclerView).adapter =
                    FlagMenuAdapter(mList, DISPLAY_GROUP)
            }
        }
        //endregion

        lateinit var mList: MutableList<String>

        var adapterView: ViewGroup? = null

        init {
            mList = list
        }

        //region Overrides
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagAdapterViewHolder {
            adapterView = parent
            return FlagAdapterViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.flag_menu_list_item,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: FlagAdapterViewHolder, position: Int) {
            // The position doubles as the group id.
            holder.bindData(
                ListItem(
                    mList[position],
                    position
                )
            )
        }

        override fun getItemCount(): Int {
            return mList.size
        }
        //endregion
    }

    inner class OnOffSiteClickListener : View.OnClickListener {
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
        override fun onClick(v: View?) {
            // With tracking on, a label of on_site, center or gps is set to center and updates
            // start. Because center stays in this branch, centring on the user happens only for
            // other labels, such as off_site.
            if (TinyDB(ctx).getBoolean(getString(R.string.use_location_tracking_key))) {
                if (requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).text() == stringRes(
                        R.string.on_site)||
                    requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).text() == stringRes(
                        R.string.center)||
                    requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).text() == stringRes(
                        R.string.gps)
                )
                {

                    log { onOffSiteFirstTimeLog }
                    requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).setText(
                        stringRes(R.string.center)
                    )
                    userIsMovingMap = true
                    startLocationUpdates()

                } else {

                    log { centerButtonLog }
                    mapView?.apply {
                        // Does nothing until a fix has arrived, or after a not-snapping fix has
                        // cleared userLocation.
                        userLocation?.apply {
                            // The next inside-project fix then snaps and zooms, even if the map
                            // was moved.
                            forceSnapToUserLocation = true
                            centerAt(
                                this.latitude,
                                this.longitude,
                                elevationInMeters,
                                setViewpointInOnViewCreated
                            )
                            log { centerAtUserLocationLog }
                        }
                    }
                }
            } else {


                // A restored map already in off-site mode only shows the prompt and turns off-site
                // off; the next tap switches it back on.
                if (setViewpointInOnViewCreated && useOffSiteStationFinderWithLocationTrackingOn) {

                    requireView().findViewById<View>(R.id.off_site_prompt).apply {
                        visibility = View.VISIBLE
                        findViewById<TextView>(R.id.ok_prompt_button).setOnClickListener {
                            visibility = View.GONE
                        }
                    }
                    useOffSiteStationFinderWithLocationTrackingOn = false
                    return
                }
                log { moveToOffsiteLog }
                // Enters off-site mode: the label changes, the advisory shows, the station finder
                // is hidden and the map is rebuilt from the project.
                useOffSiteStationFinderWithLocationTrackingOn = true
                requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).setText(
                    stringRes(R.string.off_site)
                )
                requireActivity().showAlert(
                    stringRes(R.string.location), offsiteAdvisoryError
                )
                closeStationFinder()
                hideStationFinder()
                userIsMovingMap = false
                setupMap()
            }
        }
    }
}
