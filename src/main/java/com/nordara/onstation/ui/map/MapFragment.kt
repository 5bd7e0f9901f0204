/*
 * Runs the map screen: it builds an ArcGIS map from the alignment-index CSV files or rebuilds one
 * from values kept in the activity-scoped MapViewModel, draws the flags in kFlags as filtered
 * picture markers, and runs a station finder that turns the map centre or GPS location into an
 * alignment, station and offset. GPS and flag broadcasts, taps and viewpoint changes set fields
 * that setUpStationFinder and showFlags read; both throttle themselves unless a force field is
 * set. The companion object shares the MapView, parsed CSV rows and flag-user map. onResume
 * registers receivers and restores state; onPause saves it and unregisters them.
 */
package com.nordara.onstation.ui.map

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Callout
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LayerViewStatus
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.arcgisruntime.symbology.Symbol
import com.esri.arcgisruntime.util.ListenableList
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.jaygoo.widget.RangeSeekBar
import com.nordara.onstation.App
import com.nordara.onstation.App.Companion.ctx
import com.nordara.onstation.BuildConfig
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.CSVFile
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagCategoryDO
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagTypeDO
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.e
import com.nordara.onstation.fullTrim
import com.nordara.onstation.getFullName
import com.nordara.onstation.inflate
import com.nordara.onstation.isClosed
import com.nordara.onstation.isOpen
import com.nordara.onstation.isThisFlagNewToThisUser
import com.nordara.onstation.isUrgent
import com.nordara.onstation.log
import com.nordara.onstation.runDebug
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.toastError
import com.nordara.onstation.toastSuccess
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.utils.DistanceComparator
import com.nordara.onstation.views.ChatAdapter
import com.nordara.onstation.views.EditFlagDialog
import com.nordara.onstation.views.FlagDialog
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Log and error texts for the fragment; the lambda forms take the caught exception and return the
 * text that is wrapped in an Exception and passed to e { }.
 */
const val existingMapLog = "Creating mapView with existing project viewpoint"

val mapViewCreationError = { e: ArcGISRuntimeException -> "Mapview creation failed: $e" }
const val graphicsOverlayAddLog = "ArcGISRuntimeException when adding graphics overlay"
val graphicsOverlayAddError =
    { e: ArcGISRuntimeException -> "Error adding graphics overlay: $e" }
const val graphicsOverlayArgLog =
    "IllegalArgumentException when adding graphics overlay"
val graphicsOverlayArgError =
    { e: Exception -> "Exception when adding graphics overlay: $e" }
/**
 * Takes the recorded AnalyticsEvent so the log line shows the event with its properties.
 */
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
 * Shows a plain alert with an OK button; onOk, when given, runs as OK is tapped.
 */
private fun Activity.showAlert(title: String, message: String, onOk: ((DialogInterface, Int) -> Unit)? = null) {
    // The builder keeps the dialog cancelable, so Back or a tap outside closes it without calling
    // onOk; onOk runs only from the OK button.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, which -> onOk?.invoke(dialog, which) }
        .show()
}

/**
 * Log texts written as raw strings: their line breaks and leading spaces are part of the text that
 * gets logged.
 */
private const val cancelledAlignmentSelectionLog = """If user has chosen an alignment, but then cancelled choosing the
    ambiguous alignment, hide the 'alignment finder' menu and bring back
    alignment label and station label
"""
private const val unambiguousAlignmentLog = """At this point, with an alignment on the screen, show the alignment
    label and station above it, and the elevation above the alignment
    label on the right. If user taps on the alignment name on the left,
    show the dialogue to make an alignment selection
"""
private const val setToCenterLog = "set to center"
private const val setToOffSiteLog = "set to off-site"
private const val useUserLocationLog = "set user location to the map view center"
private const val snapOnFirstOpenLog = """Snap the map to the user's location/the project center the
    first time the map opens
"""
private const val snapBackLog = """Snap back to this same location afterwards if it's turned on
    from the on/off button being toggled
"""
private const val closestAlignmentsKnownLog = """If we know which alignment is closest and second closest
    and it's not ambiguous what the alignment is
"""
private const val noAlignmentDataLog = "if we don't have the alignment data for the project, don't run"
private const val addAlignmentPointsError = "could not add alignment points to map due to exception %s"
private const val ambiguousAlignmentLog = """If multiple alignments are close and it's ambiguous which is the
    one we want to use, hide the label containing alignment name
    and station, and only show elevation. Show the two options for
    which alignment the user is on the left side
"""

/**
 * Map screen that holds flag, dialog and layer state; flag saves, edits and deletes reach it as
 * broadcasts handled by the receivers below.
 *
 * It restores or builds the project map, checks GPS fixes against the stored project limits, and
 * drives flag placement either from the map centre or from the station finder, which estimates
 * station and offset along project alignments from the map center or the user's location.
 */
class MapFragment : Fragment() {
    //Member Variables:
    lateinit var mapViewModel: MapViewModel
    /**
     * Scoped to this fragment, unlike mapViewModel which is scoped to the activity;
     * createProjectMap asks it for the enabled project.
     */
    private var projectsViewModel: ProjectsViewModel? = null
    /**
     * File helper that createProjectMap uses to check the project directory and list its files.
     */
    private val storage = Storage(App.ctx)
    /**
     * Set by dispatchTakePictureIntent just before the camera starts; as a lateinit property,
     * reading it before any photo was requested throws.
     */
    lateinit var currentPhotoUri: Uri
    var thisFlagUser: FlagUserAWS? = null
    var flagModel: FlagModelAWS? = null

    /**
     * Built in onViewCreated, registered in onResume for LocationUpdatesService.ACTION_BROADCAST
     * and unregistered in onPause, so location broadcasts reach the map only while it is resumed.
     */
    private var kGpsLocationReceiver: BroadcastReceiver? = null
    /**
     * Viewpoint that snapToMapCenter and recenter return to; createProjectMap sets it from the
     * padded alignment extent, and setUpStationFinder sets it from the first visible centre when
     * it is still null. Methods that need it return early while it is null.
     */
    private var kInitialViewpoint: Viewpoint? = null
    internal val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * Coroutines launched here run on the main thread; getFlagCreatorsNameForFlagCallout hands
     * their Job back to its caller.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Absolute path of the image file made by createImageFile; onActivityResult passes it to the
     * photo editor after a successful capture.
     */
    private var currentPhotoPath: String? = null
    private var currentPhotoUuid: String? = null
    /**
     * Built in onViewCreated and used there to scan the flag category and flag type tables.
     */
    internal var mapper: DynamoDBMapper? = null

    /**
     * Becomes true once showFlags has sized its first marker; debug builds then show every flag
     * regardless of the filters.
     */
    private var initialLoad = false
    var absolutelyShowThisFlag = false
    /**
     * True while the two nearest stations belong to different alignments; the set-location button
     * refuses to open the flag dialog in that state.
     */
    internal var ambiguousAlignment = false
    private var cancelledAlignmentSelection = false
    /**
     * Altitude of the latest GPS location in metres; the station finder shows it in feet when it
     * works from the user's location.
     */
    private var elevationInMeters = 0.0
    /**
     * Name of an alignment picked by the user; while non-empty the station finder searches only
     * that alignment's indices from the hash map.
     */
    internal var chosenAlignment = ""
    /**
     * Map scale captured by setUpStationFinder; snapToMapCenter zooms back to it.
     */
    private var initialViewpointScale: Double = 0.0

    /**
     * Last alignment name and station text computed by the unambiguous branch of
     * setUpStationFinder.
     */
    private var currentStationAlignment = ""
    private var currentStationText = ""
    /**
     * One-shot request to redraw flags at once: shouldForceFlagUpdate reads and clears it, letting
     * showFlags skip its 3 s throttle.
     */
    internal var forceFlagUpdate = false
    /**
     * Set by setUpStationFinder after a forced or moved-away pass so later passes keep using the
     * map centre; snapToUserLocation clears it.
     */
    private var userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    /**
     * Type codes for FlagMenuAdapter: 0 marks the group options (New Flags, New Chats, Open,
     * Closed) and 1 the tag options.
     */
    internal val DISPLAY_TAGS = 1
    internal var DISPLAY_GROUP = 0
    /**
     * Time of the last station finder pass; non-forced calls within 500 ms of it return early.
     */
    private var lastUpdate: Long = 0
    /**
     * Hidden, not dismissed, by dismissChooseAlignmentDialog.
     */
    internal var mostRecentChooseAlignmentDialog: AlertDialog? = null

    /**
     * Where the user last tapped a flag; the delete and edit broadcasts recentre the map on it.
     */
    internal var lastClickedFlagPoint: Point? = null
    /**
     * Map-gesture state read by the GPS receiver: while either this or userIsMovingMap is true, a
     * location inside the project does not snap the map to the user unless a snap was forced.
     */
    internal var userJustMovedMap = false
    internal var onDetails = false
    private var onSiteButtonBool = false
    internal var userIsMovingMap = false
    /**
     * Time of the last unthrottled showFlags pass; throttleFlagUpdate compares it with
     * SHOW_FLAGS_THROTTLE, 3000 ms.
     */
    private var lastUpdateForShowFlagsMethod: Long = 0
    private val SHOW_FLAGS_THROTTLE: Long = 3000
    /**
     * Date bounds for flags: flags created before startDate or after endDate are hidden, and
     * setting either bound makes showFlags apply the range.
     */
    internal var startDate: Date? = null
    internal var endDate: Date? = null
    /**
     * One-shot request that lets setUpStationFinder bypass its 500 ms throttle and stopSetup; it
     * is cleared when read.
     */
    internal var forceStationFinderUpdate = false
    /**
     * Metres between the location used by the station finder and the map centre, measured while
     * location updates run.
     */
    internal var userDistance  = 0f
    internal var flagDateThresholdMinimum = 0L
    internal var flagDateThresholdMaximum = 0L
    /**
     * Tags chosen in the drawer; when non-empty, a flag needs at least one of them to be shown.
     */
    internal val kDisplayTagFilters = HashSet<String>()

    private var ishideCrossMark = false
    /**
     * While true setUpStationFinder does not open the finder on its own; each zoomed-in pass that
     * sees it clears it again.
     */
    internal var showingCallout = false
    internal var chatsListSetup = false
    /**
     * Label of the GIS layer last switched on; the layer-state listener shows it in the loading
     * dialog and resets that layer's state when loading fails.
     */
    private var lastGISLayerClickedOn = ""
    /**
     * Keeps the outside-project dialog from being shown again while one is already up.
     */
    private var showingStationingDialogAlready = false
    private var projectLimitAlertBool = false
    /**
     * When true, opening the flags tab of the drawer shows a toast.
     */
    internal var userHasNoFlags = false
    /**
     * Off-site station finder mode. checkProjectLimits and setUpOffSite set it; setUpStationFinder
     * clears it and sets it again only when a tracked location lies more than 4.99 m from the map
     * centre. While set, the set-location button accepts a station from the finder even when the
     * finder is closed.
     */
    private var useOffSiteStationFinderWithLocationTrackingOn = false
    internal var mostRecentClickedAlignment = ""

    private var madeDir = false

    /**
     * Answers from the outside-project dialog; its first button sets both on the same tap.
     */
    private var askedIfOnProjectAndSaidYes = false
    private var askedIfOnProjectSecondTimeAndSaidYes = false
    /**
     * Map centre in WGS84 degrees. The Limit strings carry six decimals when setUpStationFinder
     * writes them and feed the coordinate-only flag dialog; centerLat and centerLong hold the full
     * value for the station path.
     */
    private var centerLatInDouble: Double? = null
    private var centerLatInDoubleLimit: String? = null
    private var centerLongInDouble: Double? = null
    private var centerLongInDoubleLimit: String? = null
    /**
     * Group filters: Open and Closed start off while New Flags and New Chats start on, matching
     * the FlagOptions defaults.
     */
    internal var closedOption = false
    internal var openOption = false
    /**
     * Set by the on/off-site button; the next GPS update inside the project snaps and zooms to the
     * user even if the map was moved, then clears it. closeStationFinder does nothing while it is
     * set.
     */
    private var forceSnapToUserLocation = false
    internal var kFlagDialog: FlagDialog? = null
    /**
     * Graphics list of the second overlay on the map view; showFlags replaces its contents with
     * the flags that pass the filters.
     */
    private var kFlagGraphicsList: ListenableList<Graphic>? = null
    internal var kMostRecentCallout: Callout? = null
    private var kMostRecentDialog: AlertDialog? = null
    internal var kMostRecentEditFlagDialog: EditFlagDialog? = null
    /**
     * Set once, from the first visible centre seen by setUpStationFinder.
     */
    private var kProjectCenterLocation: Location? = null
    /**
     * Non-cancelable dialog showing the project or GIS layer name; the layer-state listener
     * dismisses it when a layer becomes active, fails, is not visible or is out of scale.
     */
    private var loadingProjectDialog: AlertDialog? = null
    /**
     * Set by enterChat so the next onPause keeps the viewpoint already stored instead of saving a
     * new one; onPause clears it.
     */
    private var manuallySavedViewpoint = false
    internal var onChat = false
    /**
     * Set in onDestroy; getMarkerImageForFlag then returns an error icon instead of inflating a
     * layout.
     */
    private var onDestroyCalled = false
    /**
     * True while the user places a new flag; closeStationFinder does nothing in this mode.
     */
    private var setFlagMode = false
    /**
     * True when onViewCreated restored the map from the view model; onResume then does not apply
     * the saved viewpoint again. setupMap and checkProjectLimits clear it.
     */
    private var setViewpointInOnViewCreated = false
    /**
     * Request to snap to the user on the next station finder pass; distinct from the
     * snapToUserLocation() method of the same name.
     */
    private var snapToUserLocation = false
    /**
     * What isStationFinderOpen reports: set by openStationFinder, cleared by closeStationFinder
     * and hideStationFinder.
     */
    private var stationFinderOpen = false
    /**
     * When true, non-forced station finder passes return early.
     */
    internal var stopSetup = false
    /**
     * Latest GPS location from the receiver; cleared when the user pans away from it or picks off
     * site, after which the station finder falls back to the map centre.
     */
    private var userLocation: Location? = null
    private var userLocationFinder = false
    /**
     * Flags to draw; showFlags reads this list while holding its monitor.
     */
    internal var kFlags = ArrayList<FlagModelAWS>()
    internal var kFlagsCopy = ArrayList<FlagModelAWS>()
    /**
     * Display, add-flag, on/off-site and camera buttons, filled in onViewCreated and hidden or
     * shown together.
     */
    private var topBarButtons = ArrayList<OnStationCompoundButton>()
    /**
     * createImageFile stores the picture directory's path here.
     */
    private var path = ""
    private var showFlagsOption = true
    internal var newFlagsOption = true
    internal var newChatsOption = true
    /**
     * First overlay on the map view, drawn with a green X renderer; several methods attach it only
     * when the view has no overlays yet.
     */
    private var kGraphicsOverlay = GraphicsOverlay()
    /**
     * Second overlay, holding the flag markers; showFlags attaches it and then treats index 1 of
     * the overlay list as this overlay.
     */
    internal var kFlagsOverlay = GraphicsOverlay()
    private var centerLat = ""
    private var centerLong = ""
    /**
     * Feature layers read by setupFeatureList from TinyDB; cleared and refilled on each call.
     */
    private var featureList = ArrayList<FeatureLayerInfo>()

    // Reacts to flag save, edit and delete broadcasts by closing dialogs and reloading the flags
    private var flagActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Receives only the four actions registered in onResume; any other action falls
            // through with no effect.
            when (intent?.action) {
                "deleteFlag" -> {
                    kMostRecentCallout?.dismiss()
                    // Clears MessagesFragment's shared message model; the !! throws a
                    // NullPointerException when that model is null.
                    MessagesFragment.messageModel!!.clear()
                    // Recentres and reloads only when a flag was tapped before; otherwise only the
                    // callout and messages are cleared.
                    if (lastClickedFlagPoint != null) {
                        mapView?.setViewpointCenterAsync(lastClickedFlagPoint)
                        forceFlagUpdate = true
                        loadFlags()
                    }
                }
                "editFlag" -> {
                    kMostRecentCallout?.dismiss()
                    kMostRecentEditFlagDialog?.dismiss()
                    toastSuccess("Successfully edited flag")
                    // Recentres on the tapped flag and forces a reload so the edited marker is
                    // redrawn without waiting for the throttle.
                    mapView?.setViewpointCenterAsync(lastClickedFlagPoint)
                    forceFlagUpdate = true
                    loadFlags()
                }
                "saveFlag" -> {
                    kFlagDialog?.dismiss()
                    // Leaves flag-placement mode: the crosshair layer and title label go away and
                    // the top bar returns before the reload.
                    setFlagMode = false
                    hideAddFlagLayer()
                    view!!.findViewById<TextView>(R.id.map_title_context_label)?.visibility = View.GONE
                    showTopBarButtons()
                    forceFlagUpdate = true
                    loadFlags()
                }
                // A new flag's user row is saved after the flag (once the messaging token is
                // known); the map draws only flags that have one, so it reloads then as well.
                "saveFlagUser" -> {
                    forceFlagUpdate = true
                    loadFlags()
                }
            }
        }
    }

    private var clearGraphicsOverlaysReceiver = object : BroadcastReceiver() {
        // Empties the graphics of each overlay but keeps the overlays attached, so the overlay
        // counts that showFlags relies on do not change.
        override fun onReceive(context: Context?, intent: Intent?) {
            mapView?.graphicsOverlays?.forEach { it.graphics.clear() }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Activity-scoped, so the map, viewpoint, layer states and filters in it outlive this
        // fragment's view.
        mapViewModel = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)
        projectsViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).hideSplashScreen()

        // Stored in the companion object, so every instance and helper shares the view of the
        // latest onViewCreated.
        mapView = requireView().findViewById(R.id.map_view)

        // Loading dialog titled with the current project's name; it stays until the layer-state
        // listener or the restore path below dismisses it.
        loadingProjectDialog = AlertDialog.Builder(requireActivity())
            .setCancelable(false).setView(
                layoutInflater.inflate(
                    R.layout.onstation_simple_dialog, null
                ).apply {
                    findViewById<TextView>(R.id.onstation_simple_dialog_title).text =
                        ProjectDao().getCurrentProject()?.fullName
                }).create().apply {
                // Clearing these two flags lets the dialog window take focus and input-method
                // input; the transparent background leaves only the inflated layout visible.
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

        // Restore path: createProjectMap stores the basemap type, centre and level of detail
        // beside the map, and a new ArcGISMap is built from those values rather than by reading
        // the project files again.
        mapViewModel.map?.also {
            log { existingMapLog }
            try {
                setViewpointInOnViewCreated = true

                mapView?.apply {
                    // latitude and longitude are the WGS84 centre of the project's alignment
                    // data, as setupMap stored them.
                    map = ArcGISMap(
                        mapViewModel.basemapType!!,
                        mapViewModel.latitude!!,
                        mapViewModel.longitude!!,
                        mapViewModel.levelOfDetail!!
                    ).also {
                        // Keeps the viewpoint saved by onPause; without one, a fixed fallback
                        // viewpoint is used.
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

                // Attaches kGraphicsOverlay only to an overlay-free map view, so a view that kept
                // its overlays gets no second copy.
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
                                e { Exception(graphicsOverlayAddError.invoke(e)) }
                            } catch (e: IllegalArgumentException) {
                                log { graphicsOverlayArgLog }
                                e { Exception(graphicsOverlayArgError.invoke(e)) }
                            }
                        }
                    }
                }
            } catch (e: ArcGISRuntimeException) {
                e { Exception(mapViewCreationError.invoke(e)) }
            }
            // Without a loading dialog, fall back to setting up the map
            loadingProjectDialog?.dismiss() ?: setupMap()
        } ?: run {
            // First open: no map in the view model, so setupMap reads the project files.
            setupMap()
        }

        // Cleared first so a recreated view does not keep buttons from an earlier one.
        topBarButtons.clear()
        topBarButtons.add(requireView().findViewById(R.id.display))
        topBarButtons.add(requireView().findViewById(R.id.add_flag))
        topBarButtons.add(requireView().findViewById(R.id.on_off_site))
        topBarButtons.add(requireView().findViewById(R.id.camera))
        // The zoom buttons stay hidden; add-flag mode and its reversal leave them gone too.
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_in).visibility = View.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.zoom_out).visibility = View.GONE

        // Locked closed, so swipes cannot open the drawer; the display button still opens and
        // closes it from code.
        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Listen for drawer status
        requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                // The top bar hides while the drawer is open and comes back when it closes.
                override fun onDrawerClosed(drawerView: View) {
                    showTopBarButtons()
                }

                override fun onDrawerOpened(drawerView: View) {
                    hideTopBarButtons()
                }
            })

        // Fills the GIS layer list and view-model layer state before the drawer can be opened.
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
                    // Enters flag-placement mode: the top bar hides, the title asks the user to
                    // centre the map on the flag spot, and the crosshair layer appears.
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
        // Blanks the stored last location each time the map view is created.
        tinyDB.putString(LocationUpdatesService.LAST_LOCATION, "")
        requireView().findViewById<OnStationCompoundButton>(R.id.camera)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tells the GPS receiver to store the location and return at once, skipping
                    // the accuracy icon and project-limit checks, until onActivityResult clears it
                    // after a cancelled photo taken without user-enabled location.
                    mapViewModel.gettingLocationForImage = true
                    // Starts location updates for the photo when the service is not running.
                    if (!LocationUpdatesService.RUNNING) {
                        activity?.apply {
                            (this as MainActivity).requestLocationUpdates()
                        }
                    }
                    // Makes the next showFlags pass attach the flags overlay again.
                    mapViewModel.addedRenderer = false
                    dispatchTakePictureIntent()

                    // Amplify telemetry
                    val userName =
                        TinyDB(ctx).getString(getString(R.string.logged_in_user))
                    val projectName =
                        TinyDB(ctx).getString(stringRes(R.string.current_project_name))
                    val org = SharedPrefUtils.getStringData(activity, "organizationName")

                    // The event is recorded only when an organisation name is stored.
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
            // One flag dialog per view creation; its header label is the map title, so the dialog
            // can change that text.
            kFlagDialog = FlagDialog(it)
            kFlagDialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            kFlagDialog?.setHeaderTitleTextView(
                requireView().findViewById(R.id.map_title_context_label) as TextView
            )
        }

        // Opens the new-flag dialog in one of two modes: coordinates only for projects whose CSV
        // has two-column rows, or alignment and station from the station finder labels.
        requireView().findViewById<TextView>(R.id.set_location)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val alignmentString =
                        requireView().findViewById<TextView>(R.id.alignment_label).text.toString()
                    val stationString =
                        requireView().findViewById<TextView>(R.id.station).text.toString()
                    // Ends true when any CSV row has two columns: a longer row sets false and the
                    // loop moves on, a two-column row sets true and stops. With no CSV the
                    // previous value stays.
                    if (csv != null) {
                        for (item in csv!!) {
                            if (item.size == 2) {
                                isItemSizeTwo = true
                                break
                            }
                            isItemSizeTwo = false
                        }
                    }
                    // Coordinate-only path: the dialog gets the centre strings stored by
                    // setUpStationFinder or checkProjectLimits; while the station finder is open
                    // this branch does nothing.
                    if (isItemSizeTwo) {
                        isItemSizeTwo = true
                        if (!isStationFinderOpen()) {
                            activity?.apply {
                                MainActivity.hideKeyboard(this)
                            }
                            kFlagDialog?.setLatitudeAndLongitude(
                                centerLatInDoubleLimit!!,
                                centerLongInDoubleLimit!!
                            )
                            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                0
                            )
                            kFlagDialog?.show()
                            // After show, the window flags are cleared and the keyboard state set
                            // so the dialog's text fields can take input.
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
                        // Two alignments are equally near, so the labels do not name one and no
                        // flag dialog opens.
                        if (ambiguousAlignment) {
                            toastError("Missing Location - Make sure Station Finder is displaying alignments and station info")
                        } else if (alignmentString.isNotEmpty() && stationString.isNotEmpty()) {
                            activity?.apply {
                                MainActivity.hideKeyboard(this)
                            }
                            isItemSizeFour = true
                            // Passes the finder's texts and the full-precision centre written by
                            // setUpStationFinder or checkProjectLimits.
                            kFlagDialog?.setAlignmentAndStation(alignmentString, stationString)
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
        // Leaves flag-placement mode without saving, undoing what the add-flag button did.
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
                    // Opening by hand clears the explicit-close flag so setUpStationFinder may
                    // open the finder on its own again; closing by hand sets it and stops that.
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

        // The finder starts closed and hidden; setUpStationFinder brings it back when the map is
        // zoomed in far enough and the CSV rows carry station data.
        closeStationFinder()
        hideStationFinder()

        // Show lastKnownLocation
        if (LocationUpdatesService.RUNNING) {
            if (mapViewModel.showUserLocationOnMap) {
                mapView?.locationDisplay?.startAsync()
            }
        }

        // Order must match the holder's position constants: 0 New Flags, 1 New Chats, 2 Open, 3
        // Closed.
        val myStringArray: ArrayList<String> = arrayListOf("New Flags", "New Chats", "Open", "Closed")
        requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.apply {
            layoutManager = LinearLayoutManager(this@MapFragment.context)
        }
        requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.apply {
            // DISPLAY_GROUP, 0, makes the adapter bind these as group options.
            adapter = FlagMenuAdapter(myStringArray, DISPLAY_GROUP)
        }

        // Handles each location broadcast: updates the accuracy icon and elevation, then checks
        // the location against the stored project limits.
        kGpsLocationReceiver = object : BroadcastReceiver() {
            val tinyDb = TinyDB(ctx)
            override fun onReceive(context: Context, intent: Intent?) {
                log { receiverStartLog }
                // The cast throws when the broadcast carries no location extra.
                val location =
                    intent?.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION) as Location
                // Stored before any early return, so the station finder sees the newest location
                // even while a photo is being taken.
                userLocation = location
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

                // Location altitude is in metres; the station finder multiplies it by 3.2808 to
                // show feet.
                elevationInMeters = location.altitude

                // Check GPS Location within Project Limit
                val projectName = tinyDb.getString(stringRes(R.string.current_project_name))
                val limitsJson = tinyDb.getString(projectName + ProjectsViewModel.PROJECT_LIMITS)
                if (limitsJson.isNotEmpty()) {
                    val currentProjectLimits: List<Double> =
                        Gson().fromJson(
                            limitsJson,
                            object : TypeToken<List<Double>>() {}.type
                        )
                    // Destructuring reads the first four values as minLat, maxLat, minLng, maxLng;
                    // a list shorter than four throws.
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
                        // Asks the user whether they are on the project, then stops location
                        // updates when the service runs; the dialog's first button requests them
                        // again.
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
                            // Stops using the user's location for the finder and, when a visible
                            // area exists, runs one forced pass from the map centre.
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
                        // Marks the user's location as the finder's source; a forced request zooms
                        // to 1:1000 once and is cleared.
                        tinyDb.putBoolean(stringRes(R.string.use_user_location), true)
                        if (forceSnapToUserLocation) {
                            forceSnapToUserLocation = false
                            zoomIn()
                        }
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
                            // Only flags the next pass as forced; the next setUpStationFinder
                            // call, such as from the viewpoint-changed listener, picks it up.
                            if (visibleArea != null && visibleArea.extent != null) {
                                log { visibleAreaUpdateLog }
                                forceStationFinderUpdate = true
                            }
                        }
                    }
                }
            }
        }

        // DynamoDB client using Cognito identity-pool credentials in the US_EAST_1 region; the
        // mapper below also takes the AWSMobileClient configuration.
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

        // An empty scan expression has no filter, so each scan returns the whole table.
        val eav = DynamoDBScanExpression()

        try {
            // Runs the scans off the main thread; a priority of -1 leaves the thread's default,
            // since Kotlin's thread() sets a priority only for positive values.
            thread(
                start = true,
                isDaemon = false,
                contextClassLoader = null,
                priority = -1
            ) {
                // PaginatedScanList pages lazily, so the network reads happen as the lists are
                // iterated below.
                val flagCategories: PaginatedScanList<FlagCategoryDO>? =
                    mapper?.scan(FlagCategoryDO::class.java, eav)

                val flagTypes: PaginatedScanList<FlagTypeDO>? =
                    mapper?.scan(FlagTypeDO::class.java, eav)

                // Both tables must return rows; otherwise nothing is written and any earlier
                // stored list stays.
                if (flagCategories != null && flagTypes != null && flagTypes.isNotEmpty() && flagCategories.isNotEmpty()) {
                    val flagList = ArrayList<FlagModel>()
                    // Joins categories and types on categoryId: each matching pair becomes one
                    // FlagModel, so 2 categories with 3 matching types each yield 6 entries. The
                    // !! on the type id and names throws when a matched row lacks them.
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

                    if (flagList.isNotEmpty()) {
                        // Stored as JSON under "flags", the value of FLAGS; an empty join leaves
                        // the stored list unchanged.
                        TinyDB(ctx).putString("flags", Gson().toJson(flagList))
                    }
                }
            }
        } catch (e: Exception) {
            e { Exception(flagCategoriesLoadError(e)) }
            toastError("Error loading flag categories")
        }

        // Starts the flag load on a worker thread.
        loadFlags()

        // A tap on a flag opens its callout; pans are tracked for the GPS snapping rules.
        mapView?.apply {
            setOnTouchListener(MapTouchListener(this@MapFragment, this@MapFragment.context, mapView))
        }

    }

    //
    // Asks the user whether they are on the project when their location is outside it
    //
    private fun handleLocationUpdateOutsideProject() {
        log { "Location update outside project" }
        // Marks the on-site state as lost and a project-limit alert as pending until the user
        // answers.
        onSiteButtonBool = false
        projectLimitAlertBool = true
        if (showingStationingDialogAlready == false) {
            val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
            val dialogTitle = dialogView.findViewById<TextView>(R.id.onstation_dialog_title)
            dialogTitle.text = "Stationing Unavailable"
            val dialogMessage = dialogView.findViewById<TextView>(R.id.onstation_dialog_message)
            dialogMessage.text = "Select one of the options below."
            val firstVerticalButton = dialogView.findViewById<TextView>(R.id.first_vertical_button)
            firstVerticalButton.visibility = View.VISIBLE
            firstVerticalButton.text = "I am on the project"
            firstVerticalButton.setOnClickListener {
                // The two checks run in turn on the same tap, so after the first tap both flags
                // are true.
                if (askedIfOnProjectAndSaidYes == false) {
                    askedIfOnProjectAndSaidYes = true
                }
                if (askedIfOnProjectAndSaidYes) {
                    askedIfOnProjectSecondTimeAndSaidYes = true
                }
                (activity as MainActivity?)?.requestLocationUpdates()
                showingStationingDialogAlready = false
                onSiteButtonBool = true
                projectLimitAlertBool = false
                dismissDialog()
            }
            val secondVerticalButton =
                dialogView.findViewById<TextView>(R.id.second_vertical_button)
            secondVerticalButton.visibility = View.VISIBLE
            secondVerticalButton.text = "I am off site"
            // Off site: stop updates and location display, clear the stored location, relabel the
            // button On Site and return to the initial viewpoint.
            secondVerticalButton.setOnClickListener {
                mapView?.let { mapView ->
                    (activity as MainActivity?)?.removeLocationUpdates()
                    userLocation = null
                    userLocationFinder = false
                    if (view?.findViewById<OnStationCompoundButton>(R.id.gps_accuracy) != null) {
                        view?.findViewById<OnStationCompoundButton>(R.id.gps_accuracy)?.visibility =
                            View.GONE
                    }
                    view?.findViewById<OnStationCompoundButton>(R.id.on_off_site)?.setText(
                        stringRes(R.string.on_site))
                    view?.findViewById<OnStationCompoundButton>(R.id.on_off_site)?.setImage(
                        R.drawable.button_location_tracking_black
                    )
                    TinyDB(App.ctx).putBoolean(stringRes(R.string.use_user_location), false)
                    mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
                    mapViewModel.showUserLocationOnMap = false
                    mapView.locationDisplay.stop()
                    snapToMapCenter()
                    showingStationingDialogAlready = false
                }
                dismissDialog()
            }
            // Non-cancelable, so the user must pick one of the two buttons.
            val alertDialog = AlertDialog.Builder(requireActivity())
                .setCancelable(false)
                .setView(dialogView)
                .create()
            kMostRecentDialog = alertDialog
            alertDialog.window?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        App.ctx,
                        R.color.black_with_transparency
                    )
                )
            )
            alertDialog.show()
            (activity as MainActivity).setDialog75PercentWidth(alertDialog)
            // The guard stays set until one of the buttons is tapped.
            showingStationingDialogAlready = true
        }
    }

    private fun dismissDialog() {
        // Dismisses and forgets the dialog kept in kMostRecentDialog.
        kMostRecentDialog?.dismiss()
        kMostRecentDialog = null
    }

    fun closeStationFinder() {
        // Does nothing while a forced snap is pending or a flag is being placed.
        if (!forceSnapToUserLocation && !setFlagMode) {
            stationFinderOpen = false
            requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility = View.GONE

            val stationLayout: ConstraintLayout = requireView().findViewById(R.id.station_finder_layout)
            // Slides the panel 1000 px down out of view and slides the open button back to its
            // resting place; openStationFinder reverses both.
            stationLayout.animate().translationY(1000f).start()

            val openStationFinderBtn: ImageView =
                requireView().findViewById(R.id.open_station_finder)
            openStationFinderBtn.animate().translationY(0f).start()
        }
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

    private fun hideStationFinder() {
        // Unlike closeStationFinder, which only slides views, this makes the panel, crosshair and
        // open button gone, so the user cannot reopen the finder until showStationFinder runs.
        stationFinderOpen = false

        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.station_finder_layout).visibility =
            View.GONE
        val openStationFinderBtn: ImageView = requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.visibility = View.GONE
    }

    private fun showStationFinder() {
        // Makes the views visible again without changing stationFinderOpen; openStationFinder sets
        // that.
        requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.station_finder_layout).visibility =
            View.VISIBLE
        val openStationFinderBtn: ImageView = requireView().findViewById(R.id.open_station_finder)
        openStationFinderBtn.visibility = View.VISIBLE
    }

    private fun showAddFlagLayer() {
        // Hides the top bar controls and the finder and shows the crosshair, flag-mode panel and
        // select-flag button.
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
            // Choosing a flag type starts from no selection and a flags overlay that must be
            // attached again.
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
        // Reverses showAddFlagLayer; the zoom buttons stay gone.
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
     * The finder counts as open from openStationFinder until it is closed or hidden.
     */
    fun isStationFinderOpen(): Boolean {
        return stationFinderOpen
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun setupMap() {
        // A build key that differs from the resource key gets a toast first; the key is set again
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
            // Draws the activity under a translucent status bar on API 21 and newer.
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

        // createProjectMap reads the enabled project from projectsViewModel; it returns null
        // without a map view, project or alignment file, and then nothing below runs.
        val map: ArcGISMap? = createProjectMap(
            TinyDB(ctx).getString(
                stringRes(R.string.current_project_name)
            )
        )

        // Authenticate with ArcGIS Maps API Client using API key
        ArcGISRuntimeEnvironment.setApiKey(BuildConfig.MAPS_API_KEY)

        map?.apply {
            mapView?.map = this
            mapViewModel.map = this
            // Keeps the map in the view model as JSON as well.
            mapViewModel.mapJson = toJson()
            // createProjectMap() has already stored the basemap type, the WGS84 centre and the level of
            // detail that a restored map is rebuilt from.
        }
        // After loading: with an initial viewpoint, move there and check the limits at once, then
        // zoom in once the move ends; without one, use a fixed fallback viewpoint, then zoom in
        // and check the limits.
        map?.addDoneLoadingListener {
            if (map.loadStatus == LoadStatus.LOADED) {
                if (map.initialViewpoint != null) {
                    try {
                        setViewpointInOnViewCreated = false
                        mapView?.apply {
                            setViewpointAsync(map.initialViewpoint!!).also {
                                it.addDoneListener {
                                        // With no overlays yet the listener zooms in, checks the
                                        // limits again and returns; otherwise it gives
                                        // kGraphicsOverlay a renderer, attaches it when missing
                                        // and zooms in.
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
                                                e { Exception(graphicsOverlayAddError.invoke(e)) }
                                            }
                                        }

                                        log { setViewpointCompletedLog }
                                        zoomIn()
                                    }
                            }
                            // Runs right after the move is requested, before it has finished.
                            checkProjectLimits()

                        }
                    } catch (e: Exception) {
                        e { Exception(viewpointError(e)) }
                    }
                } // pertains to setting viewpoint
                else {
                    // Fixed fallback viewpoint when the loaded map has no initial viewpoint.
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
     * Builds the enabled project's map from its alignment index CSV files and sets it on the map
     * view. Returns null when there is no map view, no enabled project or no project files.
     */
    private fun createProjectMap(currentProjectName: String): ArcGISMap? {
        log { "setupMap" }
        // Without a map view nothing is built and the project name and code keep their earlier
        // values.
        val mapView = MapFragment.mapView ?: return null

        val enabledProject = projectsViewModel?.getEnabledProject()
        // Companion fields, set even when the project has no files.
        projectName = enabledProject?.fullName
        // With no enabled project, this stores null.
        projectCode = enabledProject?.code?.toString()
        // Level of detail passed to ArcGISMap for the starting view.
        val mAlignmentIndexViewpointScale = 16
        val project = enabledProject ?: return null
        // Project files live under the app files directory in a folder named after the project's
        // full name.
        val directory =
            "${App.ctx.filesDir}/${project.fullName}/Project Files/"

        if (!storage.isDirectoryExists(directory))
            return null

        // Latitudes and longitudes are collected across every matching file, so each file's map
        // covers the rows read so far; the map built for the last matching file is returned.
        val fileList: List<File> = storage.getFiles(directory)
        val latitudes: ArrayList<Double> = ArrayList()
        val longitudes: ArrayList<Double> = ArrayList()
        var projectMap: ArcGISMap? = null
        for (i in fileList.indices) {
            val file: File = fileList[i]
            val fileName: String = file.name
            // Any file whose name contains alignmentIndex.csv is read.
            if (!fileName.contains("alignmentIndex.csv"))
                continue

            try {
                val stream: InputStream = FileInputStream(file)
                val onStationFile = CSVFile(stream)
                // The companion csv holds the rows of the file read last; the set-location button,
                // the viewpoint listener and the station finder read it.
                csv = onStationFile.read() as List<List<String>>
                // A random row fills getLat, getLong and, for longer rows, getStation,
                // getAlignment and getStationLong, so these values differ between runs.
                val station = csv!!.random()
                // A two-column row sets only coordinates; any other row also reads station and
                // alignment from the third and fourth columns.
                if (station.size == 2) {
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

            // Each row's first two columns must parse as numbers after fullTrim; a header or blank
            // value throws NumberFormatException here, outside the try, and leaves this method.
            for (station in csv!!) {
                latitudes.add(station[0].fullTrim().toDouble())
                longitudes.add(station[1].fullTrim().toDouble())
            }
            var minLat: Double? = Double.MAX_VALUE
            var maxLat = -Double.MAX_VALUE
            var minLong: Double? = Double.MAX_VALUE
            // Valid longitudes lie between -180 and 180, so the first row replaces -1000.0.
            var maxLong = -1000.0
            // Bounds trace: rows 40.1,-111.9 and 40.3,-111.7 give minLat 40.1, maxLat 40.3,
            // minLong -111.9, maxLong -111.7.
            repeat(latitudes.size) {
                if (latitudes[it] < minLat!!) {
                    minLat = latitudes[it]
                }
                if (latitudes[it] > maxLat) {
                    maxLat = latitudes[it]
                }
                if (longitudes[it] < minLong!!) {
                    minLong = longitudes[it]
                }
                if (longitudes[it] > maxLong) {
                    maxLong = longitudes[it]
                }
            }

            val wgs84 = SpatialReferences.wgs84

            // These points hold latitude in x and longitude in y, with longitude padded by 0.005
            // degrees on each side; the lets see no null since the bounds start as numbers.
            val alignmentIndexPointMin = minLat?.let {
                minLong?.let { it1 ->
                    Point(
                        it, it1 - 0.005, SpatialReferences.wgs84
                    )
                }
            }
            val alignmentIndexPointMax = maxLat?.let {
                maxLong?.let { it1 ->
                    Point(
                        it, it1 + 0.005, SpatialReferences.wgs84
                    )
                }
            }

            // Envelope arguments are xMin, yMin, xMax, yMax, so reading y before x puts longitude
            // back on x: the trace above gives -111.905, 40.1 to -111.695, 40.3.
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
            // Centre from the same points: latitude (40.3 + 40.1) / 2 = 40.2; the longitude pads
            // cancel, giving (-111.695 + -111.905) / 2 = -111.8.
            val latitude = (alignmentIndexPointMax?.x?.plus(alignmentIndexPointMin?.x ?: 0.0))?.div(2)
            val longitude = (alignmentIndexPointMax?.y?.plus(alignmentIndexPointMin?.y ?: 0.0))?.div(2)
            val levelOfDetail = mAlignmentIndexViewpointScale
            // Stored before the map so the restore path in onViewCreated can rebuild it from these
            // values.
            mapViewModel.basemapType = basemapType
            mapViewModel.latitude = latitude ?: 0.0
            mapViewModel.longitude = longitude ?: 0.0
            mapViewModel.levelOfDetail = levelOfDetail
            val map = ArcGISMap(basemapType, latitude ?: 0.0, longitude ?: 0.0, levelOfDetail)
            // The padded extent becomes both the map's initial viewpoint and kInitialViewpoint,
            // which snapToMapCenter returns to.
            kInitialViewpoint = Viewpoint(alignmentIndexEnvelope)
            map.initialViewpoint = Viewpoint(alignmentIndexEnvelope)
            // Listeners are attached to the map view for each matching file.
            setMapListeners(mapView)

            mapView.map = map
            mapViewModel.map = map
            projectMap = map
        }
        // Null when no file name matched.
        return projectMap
    }

    private fun setMapListeners(map: MapView) {
        // Runs on each viewpoint change while the fragment is visible and the view has an extent.
        map.addViewpointChangedListener {
            val visibleArea: Polygon? = map.visibleArea
            if (visibleArea?.extent == null)
                return@addViewpointChangedListener

            if (!isVisible)
                return@addViewpointChangedListener

            // Rows with only two columns carry no station data, so the finder is hidden for them
            csv?.forEach { st ->
                if (st.size == 2) {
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

                // A layer the user just enabled is loading: the dialog reappears titled with its
                // label.
                if (event.layerViewStatus.contains(LayerViewStatus.LOADING) && lastGISLayerClickedOn.isNotEmpty()) {
                    loadingProjectDialog?.findViewById<TextView>(R.id.onstation_simple_dialog_title)?.text =
                        lastGISLayerClickedOn

                    loadingProjectDialog?.show()
                }

                // A failing layer is removed, and the layer last clicked is marked off with its
                // ids and layer data cleared so its list entry shows as inactive.
                if (event.layerViewStatus.contains(LayerViewStatus.ERROR)) {
                    toastError("Error loading layer")
                    val error = event.error
                    e { Exception("error loading layer: $error") }

                    mapView?.map?.operationalLayers?.remove(event.layer)

                    loadingProjectDialog?.dismiss()

                    if (mapViewModel.gisLayerEnabledStateMap.containsKey(lastGISLayerClickedOn)) {
                        mapViewModel.gisLayerEnabledStateMap[lastGISLayerClickedOn] = false

                        mapViewModel.gisLayerUrlIds[lastGISLayerClickedOn]?.clear()
                        mapViewModel.gisLayerDataMap[lastGISLayerClickedOn]?.clear()
                        requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view)?.adapter?.notifyDataSetChanged()
                    }
                }

                // Layers that are not visible or out of scale do not turn active, so the dialog
                // closes now.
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
        // Needs both a stored location and an initial viewpoint; without either nothing moves.
        val userLocation = userLocation ?: return
        val kInitialViewpoint = kInitialViewpoint ?: return

        // Centres on the user at the current map scale; the initial viewpoint's scale is used only
        // when there is no map view.
        mapView?.setViewpoint(Viewpoint(
            Point(
                userLocation.longitude,
                userLocation.latitude,
                SpatialReferences.wgs84
            ),
            mapView?.mapScale ?: kInitialViewpoint.targetScale
        ))
        // The button now offers going off site, and the moved-away flag is cleared so later passes
        // may use the user's location again.
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)?.setText(
            stringRes(R.string.off_site))

        userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    }

    private fun zoomIn() {
        // Sets the scale to 1:1000 around the current centre; zoomInMedium and zoomOut use 1:3000
        // and 1:5000.
        mapView?.setViewpointScaleAsync(1000.0)
    }

    private fun zoomInMedium() {
        mapView?.setViewpointScaleAsync(3000.0)
    }

    private fun zoomOut() {
        mapView?.setViewpointScaleAsync(5000.0)
    }

    private fun recenter() {
        // Animated return to kInitialViewpoint; nothing happens while it is null.
        val kInitialViewpoint = kInitialViewpoint ?: return
        mapView?.setViewpointAsync(kInitialViewpoint)
    }

    private fun snapToMapCenter() {
        log { "snapToMapCenter" }

        val kInitialViewpoint = kInitialViewpoint ?: return

        // Jumps to the initial viewpoint and then animates to the scale setUpStationFinder
        // recorded.
        mapView?.setViewpoint(kInitialViewpoint)
        mapView?.setViewpointScaleAsync(initialViewpointScale)
    }

    // Check Project Limits and Zoom if valid for region
    private fun checkProjectLimits() {
        try {
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            // When the stored limits parse to null, the !! below throws and the catch deletes the
            // key; a missing map view or visible area throws the same way.
            val currentProjectLimits: MutableList<Double>? =
                    Gson().fromJson(
                        TinyDB(App.ctx).getString(projectName + ProjectsViewModel.PROJECT_LIMITS),
                        object : TypeToken<MutableList<Double>>() {}.type
                    )

            // Update centerButton
            val point = mapView?.visibleArea!!.extent.center
            // The centre is projected to WGS84. y feeds centerLatInDoubleLimit and x feeds
            // centerLongInDoubleLimit; the two-column flag path passes both to the dialog.
            val wgs = SpatialReferences.getWgs84()
            // The visible-area centre in WGS84 degrees.
            val projectPoint = GeometryEngine.project(point, wgs) as Point
            centerLatInDoubleLimit = projectPoint.y.toString()
            centerLongInDoubleLimit = projectPoint.x.toString()

            // The stored list is minLat, maxLat, minLng, maxLng, so the envelope spans the WGS84
            // corners (minLng, minLat) and (maxLng, maxLat).
            val limitsMinPoint = Point(currentProjectLimits!![2], currentProjectLimits[0], wgs)
            val limitsMaxPoint = Point(currentProjectLimits[3], currentProjectLimits[1], wgs)
            val extent = Envelope(limitsMinPoint, limitsMaxPoint)
            mapView?.apply {
                // Skipped while the view has no visible extent yet.
                if (!visibleArea.extent.isEmpty) {
                    val relationship =
                        GeometryEngine.contains(extent, projectPoint)
                    // The alert appears only when tracking is off. Tracking is then forced on and
                    // the view zooms to the limits. When that finishes, location display stops,
                    // all overlays are cleared and the map is rebuilt.
                    if (!relationship) {
                        (activity as MainActivity?)?.apply {
                            // The alert's OK stops location updates.
                            if (!TinyDB(ctx).getBoolean(getString(R.string.use_location_tracking_key))) {
                                this.showAlert(
                                    "", "Project limit reached"
                                ) { d, w ->
                                    activity?.apply {
                                        (this as MainActivity).removeLocationUpdates()
                                    }
                                }
                            }
                            // Whether or not the alert shows, off-site mode and the tracking key
                            // are set and the view moves to the limits.
                            setViewpointInOnViewCreated = false
                            useOffSiteStationFinderWithLocationTrackingOn = true
                            mapView?.apply {
                                TinyDB(ctx).putBoolean(
                                    getString(R.string.use_location_tracking_key),
                                    true
                                )
                                setViewpointAsync(
                                    Viewpoint(
                                        extent
                                    )
                                ).apply {
                                    // After the move, location display stops, overlays are
                                    // cleared, the finder is closed and hidden and the map is
                                    // built again.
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
                        // Also pans to the limits' centre at the current scale.
                        moveToExtent(limitsMinPoint, limitsMaxPoint, onlyMove = true)
                        // Deleting the stored limits leaves the GPS receiver and later calls here
                        // without limits until they are stored again.
                        currentProjectLimits.clear()
                        tinydb.deleteForKey(projectName + ProjectsViewModel.PROJECT_LIMITS)

                        // Zoom to current project map center
                        zoomIn()
                        setupMap()
                    } else {
                        // The same WGS84 centre, as used by the station-finder flag path.
                        centerLat = projectPoint.y.toString()
                        centerLong = projectPoint.x.toString()
                    }
                }
            }
            // Clears the parsed local list.
            currentProjectLimits?.clear()
        } catch (e: java.lang.Exception) {
            e { Exception(currentProjectLimitsError(e)) }
            // Any failure above is logged and a stored limits entry is deleted.
            tinydb.deleteForKey(
                stringRes(R.string.current_project_name) + ProjectsViewModel.PROJECT_LIMITS
            )
        }
    }

    /**
     * Initialised at construction like the other properties, so it is ready before
     * checkProjectLimits runs.
     */
    private val tinydb = TinyDB(App.ctx)

    /**
     * Moves the view to the extent between the two points; with onlyMove it only pans to the
     * extent's centre and keeps the scale.
     */
    private fun moveToExtent(first: Point, second: Point, onlyMove: Boolean = false) {
        // Envelope from two corners in either order; onlyMove keeps the scale, otherwise the view
        // fits the whole extent.
        val extent = Envelope(first, second)
        if (onlyMove) {
            mapView?.setViewpointCenterAsync(extent.center)
        } else {
            mapView?.setViewpointAsync(Viewpoint(extent))
        }
    }

    /**
     * Switches the screen to off-site mode: the on/off-site button offers going on site again, as
     * after "I am off site", and the station finder is closed and hidden.
     */
    private fun setUpOffSite() {
        useOffSiteStationFinderWithLocationTrackingOn = true
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site).apply {
            setText(stringRes(R.string.on_site))
            setImage(R.drawable.button_location_tracking_black)
        }
        closeStationFinder()
        hideStationFinder()
    }

    @SuppressLint("WrongConstant")
    private fun setupFeatureList() {
        // Fills the GIS layer drawer from the project's saved feature layers and wires the
        // drawer's tabs and switch.
        val drawerLayout = requireView().findViewById<DrawerLayout>(R.id.map_fragment_drawer_layout)
        requireView().apply {
            findViewById<ConstraintLayout>(R.id.features_list).apply {
                // Checking either radio button closes the drawer 2 s later.
                findViewById<RadioButton>(R.id.gis)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {
                            drawerLayout.postDelayed(Runnable {
                                drawerLayout.closeDrawer(drawerLayout.findViewById<View>(R.id.map_drawer))
                            }, 2000);

                        }

                    }
                findViewById<RadioButton>(R.id.mercator)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {
                            drawerLayout.postDelayed(Runnable {
                                drawerLayout.closeDrawer(drawerLayout.findViewById<View>(R.id.map_drawer))
                            }, 2000);

                        }

                    }

            }
        }
        val context = App.ctx
        val tinyDB = TinyDB(context)

        //project name
        val projectName = tinyDB.getString(stringRes(R.string.current_project_name))

        // Saved layers live under the project name plus key_feature_layers, the value of
        // KEY_FEATURE_LAYERS. Returning here also skips the adapters and listeners below, so a
        // project without saved layers gets no flags-tab or show-flags-switch handling.
        val json = tinyDB.getString("${projectName}key_feature_layers")
        if (json.isEmpty()) {
            log { "No feature layers saved for project $projectName" }
            return
        }

        val listType = object : TypeToken<ArrayList<FeatureLayerInfo>>() {}.type
        val featureList: List<FeatureLayerInfo> = Gson().fromJson(json, listType)
        // Save it for later, replacing the list of an earlier call
        this.featureList.clear()
        this.featureList.addAll(featureList)

        // Layer state is seeded once: when the view model already has entries, the user's earlier
        // toggles are kept.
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
                            val table = ServiceFeatureTable(api.fullTrim())
                            // create the feature layer using the service feature table
                            val featureLayer = FeatureLayer(table)
                            val id = UUID.randomUUID().toString()
                            idList.add(id)
                            apiList.add(api.fullTrim())
                            featureLayer.id = id
                            log { "$this: created layer ${featureLayer.id} for ${i.label}" }
                        }
                        mapViewModel.gisLayerEnabledStateMap[i.label] = true
                        mapViewModel.gisLayerUrlIds[i.label] = idList
                        mapViewModel.gisLayerUrls[i.label] = apiList
                    }
                }else {
                    log { "Feature layer ${i.label} disabled by default" }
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
        openingGisLayers.visibility = View.VISIBLE

        // Flags button
        val flagsSet = requireView().findViewById<RadioButton>(R.id.flags)
        // The flags tab hides the GIS list and shows the flag options.
        flagsSet.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // For Gis Layers
                    val gisLayers = requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view)
                    gisLayers.visibility = View.GONE

                    // For Flags List
                    val flagsView = requireView().findViewById<NestedScrollView>(R.id.map_drawer_flags_scrollview)
                    flagsView.visibility = View.VISIBLE

                    if(userHasNoFlags){
                        toast("You currently don't have any flags")
                    }
                }
            })

        val switchOn = requireView().findViewById<Switch>(R.id.show_flags_button)
        // The switch shows or hides the show/less group, sets the master flag toggle and forces a
        // redraw; switched off, showFlags skips every flag and empties the flags overlay.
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

                forceFlagUpdate = true

                log { "Show flags option changed" }
                showFlags()

            }
        })

        val gisLayerRadioButton = requireView().findViewById<RadioButton>(R.id.gis)
        // Going back to the GIS tab builds a new adapter from a fresh copy, which applies the
        // Model and Stationing order again.
        gisLayerRadioButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).apply { visibility = View.VISIBLE }
                requireView().findViewById<NestedScrollView>(R.id.map_drawer_flags_scrollview).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.map_drawer_gis_recycler_view).adapter = GisLayersAdapter(ArrayList(featureList))
            }
        })

        //Open Gis layers by Default since flags are false
        gisLayerRadioButton.isChecked = true

    }

    //region ListItem
    data class ListItem(val groupName: String, val imageId: Int)
    //endregion

    fun dismissChooseAlignmentDialog() {
        /**
         * hide keeps the dialog object so it can be shown again.
         */
        mostRecentChooseAlignmentDialog?.hide()
    }

    private fun checkIfAlignmentIsOnScreen(alignment: AlignmentIndex, extent: Envelope): Boolean {
        // Treats the extent as Web Mercator, projects its corners to WGS84 and tests the index's
        // point strictly inside, so a point on an edge counts as off screen. Corners at -112.0,
        // 40.0 and -111.0, 41.0 contain 40.5, -111.5.
        val lat2 = alignment.latitudeValue
        val lon2 = alignment.longitudeValue
        var minX = extent.xMin
        var maxX = extent.xMax
        var minY = extent.yMin
        var maxY = extent.yMax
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

        return (lat2 > minY) && (lat2 < maxY) && (lon2 > minX) && (lon2 < maxX)
    }

    fun zoomMap(flagModel: FlagModelAWS){
        try {
            // Runs only when the fragment has arguments.
            if (arguments != null) {
                // Location text is "latitude,longitude": "40.2,-111.8" gives the point x -111.8, y
                // 40.2. A non-number is caught below; a missing location or comma throws.
                var locationString= flagModel.location!!.split(",")
                val longitude = locationString[1].toDouble()
                val latitude = locationString.first().toDouble()
                val point = Point(longitude, latitude, SpatialReferences.getWgs84())
                // After 500 ms on the main thread, centres on the flag at 1:2000 and draws flags.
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

    inner class GisLayersAdapter(
        val featureLayers: ArrayList<FeatureLayerInfo>
    ) : RecyclerView.Adapter<GisLayersAdapter.FeatureLayerViewHolder>(), View.OnClickListener {
        val TAG = "GisLayerAdapter"
        /**
         * The fragment that owns this adapter and its view model.
         */
        val fragment: MapFragment
            get() = this@MapFragment
        /**
         * Trace: A, Stationing, Model, B becomes Model, Stationing, A, B. Only the last Model and
         * last Stationing layers are kept; earlier ones with those labels are dropped.
         */
        init {
            // The "Model" layer goes first, then "Stationing", then the rest in their given order
            val orderedFeatureLayers = arrayListOf<FeatureLayerInfo>()
            var modelLayer: FeatureLayerInfo? = null
            var stationingLayer: FeatureLayerInfo? = null
            featureLayers.forEach {
                when (it.label) {
                    "Model" -> {
                        modelLayer = it
                    }
                    "Stationing" -> {
                        stationingLayer = it
                    }
                    else -> {
                        orderedFeatureLayers.add(it)
                    }
                }
            }
            if (stationingLayer != null) {
                orderedFeatureLayers.add(0, stationingLayer!!)
            }
            if (modelLayer != null) {
                orderedFeatureLayers.add(0, modelLayer!!)
            }
            // The list passed in is changed in place.
            featureLayers.clear()
            featureLayers.addAll(orderedFeatureLayers)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureLayerViewHolder {
            val inflatedView =
                parent.inflate(R.layout.recyclerview_feature_layer_item, false)
            return FeatureLayerViewHolder(inflatedView)
        }

        override fun getItemCount(): Int {
            return featureLayers.size
        }

        override fun onBindViewHolder(holder: FeatureLayerViewHolder, position: Int) {
            // The row's tag becomes the label, which onClick uses to find the layer; labels with
            // no state entry leave the row's colours as they were.
            val featureLayerInfo = featureLayers[position]
            holder.setText(featureLayerInfo.label)
            holder.setOnClickListener(this)
            if (mapViewModel.gisLayerEnabledStateMap.containsKey(featureLayerInfo.label)) {
                val enabled =
                    mapViewModel.gisLayerEnabledStateMap[featureLayerInfo.label]!!

                holder.setActive(enabled)
            }
        }

        override fun onClick(v: View?) {
            // The last layer whose label matches the clicked view's tag is selected
            var selectedLayer: FeatureLayerInfo? = null
            for (feature in featureLayers) {
                if (v?.tag == feature.label) {
                    selectedLayer = feature
                }
            }
            val operationalLayers =
                mapView?.map?.operationalLayers
            val shouldHighlightEntry: Boolean = if (selectedLayer != null &&
                operationalLayers != null
            ) {
                if (mapViewModel.gisLayerEnabledStateMap.containsKey(selectedLayer.label)
                ) {
                    val layerEnabled =
                        (mapViewModel.gisLayerEnabledStateMap[selectedLayer.label])
                    if (layerEnabled == null) {
                        false
                    } else if (layerEnabled) {
                        log {
                            "Going to delete feature layer. Label: ${selectedLayer}. Operational Layers: ${operationalLayers.size}"
                        }
                        // FeatureLayerInfo.toString() returns the label, so this reads the same
                        // key as label.
                        val urlIds = (mapViewModel.gisLayerUrlIds[selectedLayer.toString()])
                        log { "Url Ids: $urlIds" }
                        if (urlIds != null) {
                            for (id in urlIds) {
                                // Removes each operational layer whose id was recorded when the
                                // layer was added.
                                val each = operationalLayers.iterator()
                                while (each.hasNext()) {
                                    val operationalLayer = each.next()
                                    if (id == operationalLayer.id) {
                                        log {
                                            "Removing layer $id from ${selectedLayer.label}"
                                        }
                                        each.remove()
                                    }
                                }
                            }
                        }
                        mapViewModel.gisLayerUrlIds[selectedLayer.toString()]?.clear()



                        mapViewModel.gisLayerEnabledStateMap[selectedLayer.label] =
                            false
                        false
                    } else {
                        // Remembered so the loading dialog can show this label and a failure can
                        // reset this layer.
                        lastGISLayerClickedOn = selectedLayer.label
                        log {
                            "Going to create feature layer. Label: ${selectedLayer}. Operational Layers: ${operationalLayers.size}"
                        }

                        val fLayers = arrayListOf<FeatureLayer>()
                        val newIds = arrayListOf<String>()
                        val newUrls = arrayListOf<String>()
                        // One FeatureLayer per URL, each with a random id so it can be found and
                        // removed later.
                        selectedLayer.urls.forEach { url ->
                            log { "Adding feature layer for url: $url" }
                            val serviceFeatureTable =
                                ServiceFeatureTable(url.fullTrim())
                            val featureLayer = FeatureLayer(serviceFeatureTable)

                            //We want to maintain a way to delete each related layer from the map. So let's maintain the ids for clearing later on
                            val id = UUID.randomUUID().toString()
                            log {
                                "Created random uuid: $id for layer label: ${selectedLayer.label}" + "ops layers size: ${operationalLayers.size}"
                            }
                            newIds.add(id)

                            newUrls.add(url.fullTrim())

                            featureLayer.id = id

                            fLayers.add(featureLayer)

                        }
                        mapViewModel.gisLayerDataMap[selectedLayer.label] =
                            fLayers


                        //If we need to specify a special rendering order different from the default, here's where we do it
                        if (selectedLayer.label == "Model") {
                            operationalLayers.addAll(0, fLayers)
                        } else {
                            operationalLayers.addAll(fLayers)
                        }



                        mapViewModel.gisLayerEnabledStateMap[selectedLayer.label] =
                            true

                        // Runs only when no id list exists for the label: it stores the new ids
                        // and URLs as fresh lists.
                        val updateUrlsAndIdsForLayer = {
                            val urlIds = (mapViewModel.gisLayerUrlIds[selectedLayer.label])

                            if (urlIds != null) {
                                log {
                                    "Adding ids: ${newIds.joinToString(separator = ",")}"
                                }
                                urlIds.clear()
                                urlIds.addAll(newIds)

                                val layerUrls = (mapViewModel.gisLayerUrls[selectedLayer.label])
                                if (layerUrls != null) {
                                    layerUrls.clear()
                                    layerUrls.addAll(newUrls)
                                }
                            }

                            if (urlIds == null) {
                                mapViewModel.gisLayerUrlIds[selectedLayer.label] = newIds
                                mapViewModel.gisLayerUrls[selectedLayer.label] = newUrls
                            }
                        }
                        // An existing id list is replaced in place with the new ids, and the URL
                        // list too when one exists.
                        val urlIds = (mapViewModel.gisLayerUrlIds[selectedLayer.label])
                        if (urlIds != null) {
                            log {
                                "Ids currently present: ${
                                    urlIds.joinToString(
                                        ","
                                    )
                                }"
                            }
                            urlIds.clear()
                            urlIds.addAll(newIds)

                            val layerUrls = (mapViewModel.gisLayerUrls[selectedLayer.label])
                            if (layerUrls != null) {
                                layerUrls.clear()
                                layerUrls.addAll(newUrls)
                            }
                        } else {
                            updateUrlsAndIdsForLayer.invoke()
                        }
                        true
                    }
                } else {
                    // The label has no state entry, so nothing changes and the row stays
                    // unhighlighted.
                    toastError("Layer info invalid.")
                    val gson =
                        GsonBuilder().setPrettyPrinting().create()
                    log {
                        "SelectedLayer missing values when clicked. " +
                                "Selected: ${(gson.toJson(selectedLayer))}. " +
                                "Ops layer: ${(gson.toJson(operationalLayers))}"
                    }
                    false
                }
            } else false
            if (shouldHighlightEntry) {
                v?.let { view ->
                    val item = view.findViewById<TextView>(R.id.outline_title)
                    item?.setTextColor(
                        ContextCompat.getColor(
                            App.ctx, R.color.onstation_green
                        )
                    )
                    item?.setTypeface(item.typeface, Typeface.BOLD)
                }
            } else {
                v?.let { view ->
                    val item = view.findViewById<TextView>(R.id.outline_title)
                    item?.setTextColor(
                        ContextCompat.getColor(
                            App.ctx, R.color.white
                        )
                    )
                    item?.setTypeface(null, Typeface.NORMAL)
                }
            }
            // Records a Map Layers Viewed event on each click, with an empty company when none is
            // stored.
            val tb = TinyDB(App.ctx)
            val userEmail = tb.getString(getString(R.string.logged_in_user))
            val currentProjectName =
                TinyDB(App.ctx).getString(
                    stringRes(
                        R.string.current_project_name
                    )
                )
            val organization =
                SharedPrefUtils.getStringData(
                    activity,
                    "organizationName"
                )
            val event =
                AnalyticsEvent.builder().name("Map Layers Viewed")
                    .addProperty(
                        "Project Name", currentProjectName
                    ).addProperty(
                        "Company", organization ?: ""
                    ).addProperty(
                        "User Email", userEmail
                    ).build()
            Amplify.Analytics.recordEvent(event)
            log { "Event recorded: $event" }
        }

        inner class FeatureLayerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
            fun setText(text: String) {
                val item = v.findViewById<TextView>(R.id.outline_title)
                item.text = text
                // The tag is what GisLayersAdapter.onClick compares against layer labels.
                v.tag = text
            }

            fun setOnClickListener(listener: View.OnClickListener) {
                v.setOnClickListener(listener)
            }

            fun setActive(active: Boolean?) {
                // Null leaves the row as it is; true shows green bold text, false white normal
                // text.
                if (active != null) {
                    if (active) {
                        val item = v.findViewById<TextView>(R.id.outline_title)
                        item?.setTextColor(
                            ContextCompat.getColor(
                                App.ctx, R.color.onstation_green
                            )
                        )
                        item?.setTypeface(item.typeface, Typeface.BOLD)
                    } else {
                        val item = v.findViewById<TextView>(R.id.outline_title)
                        item?.setTextColor(
                            ContextCompat.getColor(
                                App.ctx, R.color.white
                            )
                        )
                        item?.setTypeface(null, Typeface.NORMAL)
                    }
                }
            }
        }
    }

    inner class SingleChoiceAdapter(
        val singleChoiceOptions: ArrayList<String>
    ) : RecyclerView.Adapter<SingleChoiceAdapter.SingleChoiceVH>() {
        val fragment: MapFragment
            get() = this@MapFragment
        init {
            // Each new adapter clears mostRecentClickedAlignment, so on binding no row is green
            // until it is set again.
            mostRecentClickedAlignment = ""
            runDebug {
                log {
                    "SingleChoice. Current: ${mapViewModel.currentAlignment.value}. Ops: ${
                        singleChoiceOptions.joinToString(
                            ","
                        )
                    }. mostRecentClickedAlignment: $mostRecentClickedAlignment"
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleChoiceVH {
            val inflatedView =
                parent.inflate(R.layout.recyclerview_alignment_dialog_item)
            return SingleChoiceVH(inflatedView)
        }

        override fun getItemCount(): Int {
            return singleChoiceOptions.size
        }

        override fun onBindViewHolder(holder: SingleChoiceVH, position: Int) {
            val opt = singleChoiceOptions[position]
            holder.setText(opt)
            holder.setEnabled(
                mostRecentClickedAlignment == opt
            )
        }

        inner class SingleChoiceVH(val v: View) : RecyclerView.ViewHolder(v) {
            private val alignmentLabel: TextView = v.findViewById(R.id.alignment)
            var alignment = ""
            val adapter: SingleChoiceAdapter
                get() = this@SingleChoiceAdapter

            init {
                v.setOnClickListener {
                    log { "Clicked on $alignment item" }
                    // A tap publishes the row's alignment through the view model's
                    // currentAlignment.
                    mapViewModel.currentAlignment.value = alignment
                }
            }

            fun setText(alignment: String) {
                // Kept so the click listener in init reads the bound alignment.
                this.alignment = alignment
                alignmentLabel.text = alignment
            }

            fun setEnabled(isEnabled: Boolean) {
                // Green marks the row equal to mostRecentClickedAlignment.
                if (isEnabled) {
                    alignmentLabel.setTextColor(
                        ActivityCompat.getColor(
                            App.ctx,
                            com.nordara.onstation.R.color.onstation_green
                        )
                    )
                } else {
                    alignmentLabel.setTextColor(
                        ActivityCompat.getColor(
                            App.ctx, com.nordara.onstation.R.color.white
                        )
                    )
                }
            }
        }
    }
    /**
     * Adapter for display flag options. This uses the RecyclerView.
     */
    inner class FlagMenuAdapter(val list: List<String>, val type: Int):
            RecyclerView.Adapter<FlagMenuAdapter.FlagAdapterViewHolder>() {

        val fragment: MapFragment
            get() = this@MapFragment

        // Add the MenuItem as a ToggleButton to the displayed layout.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagAdapterViewHolder {
            val view = parent.inflate(R.layout.recyclerview_flag_item, false)
            return FlagAdapterViewHolder(view)
        }

        // Returns the number of items to display.
        override fun getItemCount(): Int {
            return list.size
        }

        // Set up the options for each button in the popup menu.
        override fun onBindViewHolder(holder: FlagAdapterViewHolder, position: Int) {
            // setText runs first because setupFlagOptions reads tag names from the button text;
            // the checked state is applied before this bind's listener is set.
            holder.setText(list[position])
            holder.setPosition(position)
            holder.setupFlagOptions()
            holder.setOnCheckedChangeListener()
        }

        // Holds one ToggleButton of the flag options popup menu.
        inner class FlagAdapterViewHolder(val view: View): RecyclerView.ViewHolder(view) {
            val adapter: FlagMenuAdapter
                get() = this@FlagMenuAdapter
            var kText = ""
            var kPosition = -1
            /**
             * Match the order of myStringArray in onViewCreated.
             */
            private var NEW_FLAGS_POSITION = 0
            private var NEW_CHATS_POSITION = 1
            private var OPEN_POSITION = 2
            private var CLOSED_POSITION = 3

            /**
             * Sets the position of the button in the popup menu.
             * 0 for New Flags, 1 for New Chats, 2 for Open, 3 for Closed
             */
            fun setPosition(position: Int) {
                kPosition = position
            }

            /**
             * Update the text shown on the button. The button is a ToggleButton in the popup menu.
             */
            fun setText(text: String) {
                val rootView = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                rootView?.let {
                    it.text = text
                    // The same text for on and off keeps the label unchanged when toggled.
                    it.textOn = text
                    it.textOff = text
                }
                kText = text
            }

            /**
             * Updates the checked and other status of the button in the popup menu.
             */
            fun setupFlagOptions() {
                val rootView = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                // Only turns buttons on: group positions follow the option fields, tag buttons
                // follow kDisplayTagFilters.
                when (type) {
                    DISPLAY_GROUP -> {
                        // The flag group has been chosen.
                        when (kPosition) {
                            NEW_FLAGS_POSITION -> {
                                if (newFlagsOption) {
                                    rootView.isChecked = true
                                }
                            }
                            NEW_CHATS_POSITION -> {
                                if (newChatsOption) {
                                    rootView.isChecked = true
                                }
                            }
                            OPEN_POSITION -> {
                                if (openOption) {
                                    rootView.isChecked = true
                                }
                            }
                            CLOSED_POSITION -> {
                                if (closedOption) {
                                    rootView.isChecked = true
                                }
                            }
                        }
                    }
                    DISPLAY_TAGS -> {
                        val tag = rootView.text.toString()

                        // Check if the tag is one of the displayed ones.
                        if (kDisplayTagFilters.contains(tag)) {
                            rootView.isChecked = true
                        }
                    }
                }

                // Checked buttons get black bold text; unchecked ones keep the layout's style.
                if (rootView.isChecked) {
                    // If the button is turned on, make the text black and bold.
                    rootView.setTextColor(ActivityCompat.getColor(App.ctx, R.color.black))
                    rootView.setTypeface(rootView.typeface, Typeface.BOLD)
                }
            }

            /**
             * Updates the flag options when the button is toggled.
             */
            fun setOnCheckedChangeListener() {
                val button = view.findViewById<ToggleButton>(R.id.flag_item_toggle_button)
                // Each toggle writes its option or adds or removes its tag, then forces an
                // immediate redraw.
                button.setOnCheckedChangeListener { _, isChecked ->
                    when (type) {
                        DISPLAY_GROUP -> {
                            when (kPosition) {
                                NEW_FLAGS_POSITION -> newFlagsOption = isChecked
                                NEW_CHATS_POSITION -> newChatsOption = isChecked
                                OPEN_POSITION -> openOption = isChecked
                                CLOSED_POSITION -> closedOption = isChecked
                            }
                        }
                        DISPLAY_TAGS -> {
                            if (isChecked) {
                                kDisplayTagFilters.add(kText)
                            } else {
                                kDisplayTagFilters.remove(kText)
                            }
                        }
                    }
                    // Redraw at once with the changed filters.
                    forceFlagUpdate = true
                    showFlags()
                }
            }
        }
    }

    // Data class for getting the individual FLAGS options that you can select to view from the popup menu
    data class FlagOptions(
        val startDate: Date?,
        val endDate: Date?,
        var showFlagsOption: Boolean = true,
        var newFlagsOption: Boolean = true,
        var newChatsOption: Boolean = true,
        var openOption: Boolean = false,
        var closedOption: Boolean = false,
        var tagFilters: HashSet<String>)

    data class FeatureLayerInfo(val label: String, val urls: ArrayList<String>) {
        /**
         * Returns the label, so the adapter can use a layer's string form as its key in the
         * view-model maps.
         */
        override fun toString(): String {
            return label
        }
    }
    inner class OnOffSiteClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val db = TinyDB(App.ctx)
            val onOff = view!!.findViewById<OnStationCompoundButton>(R.id.on_off_site)

            // The button's text is its state: Center snaps to the user and becomes Off Site; On
            // Site starts tracking and becomes Center; Off Site with the service running stops
            // tracking and becomes On Site. Other cases, including Off Site with no service, only
            // log.
            when {
                // center the map on the user location
                onOff.text() == stringRes(R.string.center) -> {
                    log { "map-fragment, on/off site click listener: function 'center'." }
                    onOff.setText(stringRes(R.string.off_site))
                    // Sets the force flag so the next GPS update inside the project snaps and
                    // zooms in even if the map was moved.
                    forceSnapToUserLocation = true
                    snapToUserLocation()
                }
                // user is going ON site, change message, enable location and tracking
                onOff.text() == stringRes(R.string.on_site) -> {
                    log { "map-fragment, on/off site click listener: function 'onSite'." }
                    onOff.setText(stringRes(R.string.center))
                    db.putBoolean(stringRes(R.string.use_user_location), true)
                    (activity as MainActivity).requestLocationUpdates()

                    onOff.setImage(R.drawable.button_location_tracking_green)
                    mapView?.locationDisplay?.startAsync()
                    mapViewModel.showUserLocationOnMap = true
                    snapToUserLocation = true
                    forceSnapToUserLocation = true
                    // With no location yet this returns at once; the force flag then makes the
                    // first update inside the project snap.
                    snapToUserLocation()
                    mapViewModel.locationEnabledByUser = true
                }
                // user is going OFF site, change message, disable location and tracking
                // except if service is NOT running (case where GPS is disabled in device settings)
                onOff.text() == stringRes(R.string.off_site) && LocationUpdatesService.RUNNING -> {
                    activity?.let {
                        db.putBoolean(stringRes(R.string.use_user_location), false)
                        (it as MainActivity).removeLocationUpdates()
                        log { "map-fragment, on/off site click listener: function 'offSite'." }
                        onOff.setText(stringRes(R.string.on_site))

                        onOff.setImage(R.drawable.button_location_tracking_black)
                        mapView?.locationDisplay?.stop()
                        // INVISIBLE keeps the icon's space in the layout.
                        view!!.findViewById<OnStationCompoundButton>(R.id.gps_accuracy).visibility =
                            View.INVISIBLE
                        mapViewModel.showUserLocationOnMap = false
                        // Off site returns to the project's initial viewpoint and closes the
                        // finder.
                        snapToMapCenter()
                        closeStationFinder()
                        mapViewModel.locationEnabledByUser = false
                    }
                }
                else -> {
                    log {
                        "map-fragment, on/off site click listener: function 'offSite'. " +
                                "onOffSiteButton.text is neither: /" + stringRes(R.string.on_site) + "/, /" +
                                stringRes(R.string.off_site) + "/ nor /" + stringRes(R.string.center) + "/." +
                                "\nserviceRunning? /" + LocationUpdatesService.RUNNING + "/" +
                                "\naccuracy >> warning? /" +
                                onOff.findViewById<OnStationCompoundButton>(R.id.gps_accuracy)?.tag
                    }
                }
            }
        }
    }

    private fun useMockImageForEditing() {
        // Opens the photo editor with the app logo drawable instead of a photo.
        val bundle = bundleOf("drawable" to R.drawable.onstation_logo_circle)
        findNavController().navigate(R.id.fragment_photo_editor, bundle)
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Does nothing when no app can handle the capture intent.
        if (takePictureIntent.resolveActivity(App.ctx.packageManager) != null) {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                e { Exception("Error creating image file: $ex") }
                toastError("Error creating file for image")
                null
            }
            photoFile?.also {
                // The authority packageName.fileprovider must match a provider declared by the
                // app; the camera writes the photo to this URI.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${App.ctx.packageName}.fileprovider",
                    it
                )
                currentPhotoUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.putExtra("android.intent.extra.quickCapture", true)
                // The result arrives in onActivityResult with REQUEST_TAKE_PHOTO, 1.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        log { "Creating image file" }
        // The upper-case UUID becomes the file-name prefix; createTempFile adds generated
        // characters before .jpg, so names do not collide.
        val uuid = UUID.randomUUID().toString().toUpperCase()
        currentPhotoUuid = uuid
        val storageDir = File(Storage(App.ctx).getExternalStorageDirectory("Pictures/OnStation"))
        storageDir.let {
            path = it.path
            if (!it.exists()) {
                log { "Creating image directory" }
                // madeDir records whether the directory was created.
                madeDir = it.mkdirs()
            } else {
                log { "Image directory already exists" }
            }
        }
        return File.createTempFile(uuid, ".jpg", storageDir).apply {
            currentPhotoPath = absolutePath
            currentPhotoUuid = uuid
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the OK branch checks that the request code is the camera's.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // On success the photo path goes to the photo editor; gettingLocationForImage is
                // not cleared here.
                if (requestCode == REQUEST_TAKE_PHOTO) {
                    val bundle = bundleOf("image_path" to currentPhotoPath)
                    findNavController().navigate(R.id.fragment_photo_editor, bundle)
                }
            }
            Activity.RESULT_CANCELED -> {
                // On cancel, updates started only for the photo stop and the GPS receiver returns
                // to normal handling.
                if (!mapViewModel.locationEnabledByUser) {
                    activity?.let {
                        (it as MainActivity).removeLocationUpdates()
                        mapViewModel.gettingLocationForImage = false
                    }
                }
            }
        }
    }

    internal fun getFlagCreatorsNameForFlagCallout(flagCalloutView: View, flagModel: FlagModelAWS): Job {
        // This runs on the main thread. The cache is keyed by email; an unknown creator sets the
        // text to null, which shows as empty. The details tab's creator is read from the profiles.
        return uiScope.launch {
            val creator = flagModel.createdBy?.let { kUserDetails[it] }
            flagCalloutView.findViewById<TextView?>(R.id.flag_creator_name)?.text = creator?.getFullName()
            if (flagModel.createdBy != null) loadFlagCreatorName(this@MapFragment, flagModel, flagCalloutView)
        }
    }

    internal fun getChatMessagesForCalloutRecyclerView(flagChatChannel: String, content: View, flagModel: FlagModelAWS, calloutId: Int) {
        // Fetches the channel's message history through the activity's PubNub client;
        // GetChatMessagesCallback handles the result for this callout.
        MessageHistory.getAllMessages((activity as MainActivity).getPubNub(), flagChatChannel, null,
            GetChatMessagesCallback(this, content, calloutId))
    }

    internal fun enterChat(flag: FlagModelAWS, flagUser: FlagUserAWS?) {
            manuallySavedViewpoint = true
            activity?.let {
                (it as MainActivity).hideNavView()

                val autoBundle = Bundle()
                // The chat channel name is the flag's creation time, the same value that keys
                // kCurrentFlagUserEntries.
                val channel = flag.createdDate.toString()
                autoBundle.putString("channel", channel)
                autoBundle.putString("flag", Gson().toJson(flag))
                autoBundle.putString("users", Gson().toJson(kUserDetails))
                autoBundle.putString("flagUser", if (flagUser != null) Gson().toJson(flagUser) else "")
            println("@1298 kUserDetails from map\n$kUserDetails")
                // Overlays are cleared and showFlagDetailsOnResume set, so markers show titles for
                // about 2 s after returning, whatever the scale.
                mapView?.graphicsOverlays?.clear()
                mapViewModel.showFlagDetailsOnResume = true
                try {
                    // Navigates only from the map destination, so a repeated call does not push a
                    // second chat screen.
                    if (findNavController().currentDestination?.id == R.id.fragment_map)
                        findNavController().navigate(R.id.fragment_chat, autoBundle)
                } catch (ex: IllegalArgumentException) {
                    println(" @9870 unknown fragment")
                }
                // The map is detached after navigation; addedRenderer false makes showFlags attach
                // the flags overlay again.
                mapView?.map = null
                mapViewModel.addedRenderer = false
            }
    }

    internal fun setupChatsList(msgs: List<Message>, flagCalloutView: View, userInfo: Map<String, UserProfileAWS>, calloutId: Int) {
        // Posted to the UI thread because the chat callback may arrive on another thread.
        activity?.run {
            runOnUiThread {
                // With messages, the spinner and the flag-and-chat text group hide and the list
                // shows, scrolled to the newest message; without messages that text group shows
                // instead.
                if (!msgs.isNullOrEmpty()) {
                    log { "Showing chats in callout" }
                    flagCalloutView.findViewById<ProgressBar?>(R.id.callout_progress_bar)?.visibility = View.GONE
                    flagCalloutView.findViewById<Group?>(R.id.flag_and_chat_text_group)?.visibility = View.INVISIBLE
                    flagCalloutView.findViewById<RecyclerView>(R.id.chats_recyclerview).apply {
                        visibility = View.VISIBLE
                        layoutManager = LinearLayoutManager(flagCalloutView.context)
                        val adapter = ChatAdapter(userInfo, false, this@MapFragment, calloutId)
                        adapter.update(msgs)
                        this.adapter = adapter
                        scrollToPosition(adapter.itemCount - 1)
                    }
                    chatsListSetup = true
                } else {
                    log { "No chats for callout" }
                    chatsListSetup = false
                    flagCalloutView.findViewById<Group?>(R.id.flag_and_chat_text_group)?.visibility = View.VISIBLE
                    flagCalloutView.findViewById<ProgressBar?>(R.id.callout_progress_bar)?.visibility = View.GONE
                }
            }
        }
    }

    fun revertEditFlagDetailsTitleToTopBarButtons() {
        view!!.findViewById<TextView?>(R.id.map_title_context_label)?.visibility = View.GONE
        showTopBarButtons()
    }

    fun loadFlags() {
        // MapFragmentLoadFlags runs with this fragment on a new worker thread.
        thread(true) {
            MapFragmentLoadFlags(this@MapFragment)()
        }
    }

    internal fun hideTopBarButtons() {
        // INVISIBLE keeps the buttons' space, so the bar layout does not shift.
        topBarButtons.forEach {
            it.visibility = View.INVISIBLE
        }
    }

    private fun showTopBarButtons() {
        topBarButtons.forEach {
            it.visibility = View.VISIBLE
        }
    }

    // True while the last flag update is younger than SHOW_FLAGS_THROTTLE ms
    private fun throttleFlagUpdate(): Boolean =
        System.currentTimeMillis().let {
            // The first call only stamps the time; each call that is not throttled restamps it.
            if (lastUpdateForShowFlagsMethod != 0L) {
                // Trace: a first call at 10000 ms stamps and returns false; a call at 11000
                // returns true and leaves the stamp; a call at 13500 is 3500 ms later, restamps
                // and returns false.
                if (it - this.lastUpdateForShowFlagsMethod < SHOW_FLAGS_THROTTLE)
                    return true
            } else {
                this.lastUpdateForShowFlagsMethod = System.currentTimeMillis()
            }
            this.lastUpdateForShowFlagsMethod = System.currentTimeMillis()
            return false
        }

    // Returns the pending force flag and clears it
    private fun shouldForceFlagUpdate(): Boolean {
        // Reading consumes the request, so only the next showFlags call skips the throttle.
        if (forceFlagUpdate) { forceFlagUpdate = false; return true }
        return false
    }

    /**
     * Rebuilds the flags overlay from kFlags: each flag passes the master toggle, its flag-user
     * entry, the group, tag and date filters, then becomes a scaled picture marker. The method is
     * synchronized on the fragment, and kFlags is locked while read. A return inside the loop ends
     * the whole pass and leaves the drawn markers as they were.
     */
    @Synchronized
    fun showFlags() { // TODO rename to refreshFlags?
        // A forced update skips the throttle and clears the request.
        if (!shouldForceFlagUpdate()) {
            if (throttleFlagUpdate()) {
                return
            }
        }

        val flagsPassingFilter = ArrayList<Graphic>()
        synchronized(kFlags) {
            for (flag in kFlags) {
                // With the master toggle off, every flag is skipped and the overlay is emptied at
                // the end.
                if (showFlagsOption == false) { // flags master toggle
                    continue
                }
                // A null flag ends the whole pass, keeping the markers already drawn.
                if (kCurrentFlagUserEntries == null || flag == null) {
                    return
                }
                // The lookup key is the flag's createdDate.
                val flagUser = kCurrentFlagUserEntries[flag.createdDate] ?: continue

                var hasNewFlag: Boolean = false
                var hasNewChat = false
                var outOfDateRange = false
                var hasDesiredTag = false
                var hasTagFilter = false
                var hasOpenClosedFilter = false
                // Reset per flag; debug builds set it after the first marker has been sized.
                absolutelyShowThisFlag = false
                // this forces no filters when everything is reloaded
                runDebug { if (initialLoad) { absolutelyShowThisFlag = true } }

                // check if the flag is new for this user
                run { hasNewFlag = showFlagAsNewForThisUser(flagUser, flag) }
                // Either bound, when set, turns on the date test; createdDate is read by Date as
                // epoch milliseconds.
                startDate?.let {
                    hasOpenClosedFilter = true
                    if (Date(flag.createdDate).before(it)) {
                        outOfDateRange = true
                    }
                }
                endDate?.let {
                    hasOpenClosedFilter = true
                    if (Date(flag.createdDate).after(it)) {
                        outOfDateRange = true
                    }
                }
                if (flagUser != null) {
                    // New chat: the user's last-seen date is older than the flag's, or the flag
                    // says it has a new chat.
                    if (flagUser.lastSeenDate < flag.lastSeenDate || flag.hasNewChat) {
                        println("flagmodel last seen date " + flag.lastSeenDate)
                        println("flag user last seen date " + flagUser.lastSeenDate)
                        println("does flag model has new chat " + flag.hasNewChat)
                        hasNewChat = true
                    }
                }
                // Urgent flags count as open for the Open option.
                val isOpenOrUrgent = flag.isOpen() || flag.isUrgent()
                val isClosed = flag.isClosed()

                run { if (!kDisplayTagFilters.isEmpty()) { // if filter set
                    hasTagFilter = true
                    // Tags are comma-separated and empty pieces are dropped: tags "drain,,curb"
                    // with filter {curb} match.
                    val tags = (flag.tags ?: "").split(",")
                    val actual_taglist = ArrayList<String>()
                    for (tag in tags) {
                        if (tag.length > 0) {
                            actual_taglist.add(tag)
                        }
                    }
                    if (actual_taglist.isEmpty()) {
                        // nothing to add here
                    } else {
                        for (tag in actual_taglist) {
                            if (kDisplayTagFilters.contains(tag)) {
                                hasDesiredTag = true
                                break
                            }
                        }
                    }
                } }
                var showFlag = false
                run { run {
                    // One entry per enabled group option. With the defaults, New Flags and New
                    // Chats on, a flag passes when it is new or has a new chat; every option off
                    // gives an empty list, which isAnyOfTheseTrue counts as a pass.
                    val visibilityList = ArrayList<Boolean>()
                    if (openOption == true) {
                        visibilityList.add(isOpenOrUrgent)
                    }
                    if (closedOption == true) {
                        visibilityList.add(isClosed)
                    }
                    if (newFlagsOption == true) {
                        visibilityList.add(hasNewFlag)
                    }
                    if (newChatsOption == true) {
                        visibilityList.add(hasNewChat)
                    }
                    // A tag filter needs a matching tag and a passing group option, and an
                    // in-range date when a range is set; without tags the date range is checked
                    // first, then the group options.
                    if (hasTagFilter) {
                        if (hasOpenClosedFilter) {
                            if (isAnyOfTheseTrue(visibilityList)) {
                                if (hasDesiredTag) {
                                    if (outOfDateRange) {
                                        showFlag = false
                                    } else {
                                        showFlag = true
                                    }
                                }
                            }
                        } else {
                            if (isAnyOfTheseTrue(visibilityList)) {
                                if (hasDesiredTag) {
                                    showFlag = true
                                }
                            }
                        }
                    } else {
                        if (hasOpenClosedFilter) {
                            if (outOfDateRange) {
                                showFlag = false
                            } else {
                                showFlag = isAnyOfTheseTrue(visibilityList)
                            }
                        } else {
                            showFlag = isAnyOfTheseTrue(visibilityList)
                        }
                    }
                } }
                // now show the flag if to be shown
                runDebug { if (absolutelyShowThisFlag) { showFlag = true } }


                // A flag passed in the arguments whose title matches exactly, case included, is
                // shown whatever the filters; a missing flag argument parses to null and changes
                // nothing.
                if (arguments != null) {
                    val argumentsGson = Gson()
                    val argumentFlag = argumentsGson.fromJson(
                        requireArguments().getString("flag"), FlagModelAWS::class.java
                    )
                    if (argumentFlag != null) {
                        if (flag.title.equals(argumentFlag.title, false)) {
                            showFlag = true
                        }
                    }
                } // show the flag passed in the fragment arguments

                if (!showFlag) {
                    continue
                }

                var slop: Double
                val scale: Double

                if (mapView != null) {
                    // A NaN scale ends the pass; slop grows with scale, 1:10000 giving 5.
                    scale = mapView!!.mapScale
                    if (scale.isNaN()) { return }
                    slop = scale / 2000
                } else {
                    continue
                }
                // whether or not to show details of flag
                var visible = false
                // Titles and status show below 1:18000, or at any scale while
                // showFlagDetailsOnResume is set.
                if (scale < 18000) {
                    visible = true
                } else {
                    visible = mapViewModel.showFlagDetailsOnResume
                }

                // createAsync(...).get() blocks until the symbol is built.
                var picDrawable = PictureMarkerSymbol.createAsync(
                    getMarkerImageForFlag(
                        flag, visible, flag.title, hasNewChat, flagUser.isThisFlagNewToThisUser()
                    )
                ).get()
                // Marker size at 1:10000: width 100 - 5 + 30 = 125, clamped to 120; height 120 ×
                // 5.64 = 676.8; width × 1.3 = 156; height / 5 = 135.36; both × 0.8 give 124.8 by
                // 108.288. Above about 1:260000 the width falls below 0.01 and the pass ends.
                var daWidth = (100 - slop + 30).toFloat()
                if (daWidth < 0.01) { return }
                initialLoad = true
                picDrawable.setWidth(daWidth)
                // Clamps the width to 30–120 before the fixed aspect steps, so the smallest marker
                // is 31.2 wide by 27.072 high.
                picDrawable.setWidth(
                    min(
                        120.0, max(30.0, ((picDrawable.getWidth()).toDouble()))
                    ).toFloat()
                )
                picDrawable.setHeight(((picDrawable.getWidth().toDouble()) * 5.64).toFloat())
                picDrawable.setWidth(picDrawable.getWidth() * 1.3.toFloat())
                picDrawable.setHeight(picDrawable.getHeight() / 5)
                picDrawable.setHeight(picDrawable.getHeight() * .8.toFloat())
                picDrawable.setWidth(picDrawable.getWidth() * .8.toFloat())

                // anchor the marker at its bottom edge
                picDrawable.setOffsetY(picDrawable.getHeight() / 2)

                // Location text is "latitude,longitude" and the point takes longitude as x; a flag
                // without a location is not drawn.
                val location = flag.location
                val labels = location?.split(",")
                if (labels != null) {
                    try {
                        val latitude = labels[0].toDouble()
                        val longitude = labels[1].toDouble()
                        // flagPoint is a companion field, so it holds the last flag placed.
                        flagPoint = Point(longitude, latitude, SpatialReferences.getWgs84())
                    } catch (nfe: NumberFormatException) {
                        System.out.println("@7890 number format exception\n") // caught
                        log { "number format exception while parsing flag location" } // caught
                        // A flag whose location does not parse is not drawn.
                        continue
                    }
                } else {
                    continue
                }


                val resultAttributes =
                    mutableMapOf<String, Any>()
                val gson = Gson()
                val flagString = gson.toJson(flag)
                // The flag's JSON rides on the graphic under the "flag" key.
                resultAttributes["flag"] = flagString
                val pointGraphic = Graphic(flagPoint, resultAttributes, picDrawable)
                // With no overlays, kGraphicsOverlay is attached first so the flags overlay lands
                // at index 1.
                if (mapView!!.graphicsOverlays?.isEmpty()!!) { // sign that this is the first graphic

                    val flagSymbol = SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.X, Color.GREEN, 6f
                    )
                    kGraphicsOverlay.renderer =
                        SimpleRenderer(flagSymbol) //TODO only create a new flag symbol when necessary
                    // add the overlay to the list
                    val graphicOverlay = mapView!!.graphicsOverlays
                    if (graphicOverlay != null) {
                        if (!graphicOverlay.contains(kGraphicsOverlay)) {
                            try {
                                graphicOverlay.add(kGraphicsOverlay)
                            } catch (arcEx: ArcGISRuntimeException) {
                                log { "could not add graphics overlay" } // caught
                                e { Exception("could not add graphics overlay: " + arcEx.message) }
                            } catch (iaEx: IllegalArgumentException) {
                                log { "illegal argument adding graphics overlay" } // caught
                                e { Exception("illegal argument adding graphics overlay: " + iaEx.message) }
                            }
                        }
                    }
                } // if first graphic

                // The flags overlay is attached when it would be the second, or when addedRenderer
                // was cleared; setting addedRenderer stops further attaches in this pass.
                if (mapView!!.graphicsOverlays.size == 1 || !mapViewModel.addedRenderer) {
                    // add a new renderer
                    val rendererSymbol = SimpleRenderer()
                    kFlagsOverlay.renderer = rendererSymbol

                    try {
                        mapView!!.graphicsOverlays.add(kFlagsOverlay)
                    } catch (arcEx: ArcGISRuntimeException) {
                        log { "could not add flags overlay" } // caught
                        e { Exception("could not add flags overlay: " + arcEx.message) }
                    } catch (iaEx: IllegalArgumentException) {
                        log { "illegal argument adding flags overlay" } // caught
                        e { Exception("illegal argument adding flags overlay: " + iaEx.message) }
                    }
                    mapViewModel.addedRenderer = true
                }

                // Markers are collected only when the view has exactly two overlays, and index 1
                // is taken as the flags overlay; with any other count the flag is not drawn in
                // this pass.
                if (mapView!!.graphicsOverlays
                        .size == 2
                ) { // kflags overlay add these to the flags layer
                    val flagsOverlay = mapView!!.graphicsOverlays[1]
                    kFlagGraphicsList = flagsOverlay.graphics
                    flagsPassingFilter.add(pointGraphic)

                    // The view model keeps the view's overlay list.
                    mapViewModel.kGraphicsOverlays = mapView!!.graphicsOverlays
                }
            } // end of for each kFlag

            // The old markers are swapped for the filtered ones in one clear and addAll.
            if (kFlagGraphicsList != null) {
                kFlagGraphicsList!!.clear()
                kFlagGraphicsList!!.addAll(flagsPassingFilter)
            }
        }
    } // end function show flags


    private fun isAnyOfTheseTrue(menu_filters: List<Boolean>): Boolean {
        // An empty list lets the flag through.
        if (menu_filters.isEmpty()) { return true }
        var result = false
        for (mf in menu_filters) {
            // result turns true at the first true entry and stays true: [false, true, false] gives
            // true, [false, false] gives false.
            result = if (result || !mf) result else result || mf
        } // if any are true, use as filter

        return result
    }


    fun parseFlags(flags: List<FlagModelAWS>) {
        // Collects created dates, sorted ascending, and distinct tags for the options menu.
        val dates = ArrayList<kotlin.Long>()
        val tags = HashSet<String>()
        try {
            for (i in 0..flags.size - 1) {
                if (flags[i] == null) continue
                dates.add(flags[i].createdDate)
                val daTag = flags[i].tags
                if (daTag != null) {
                    if (daTag.contains(",")) {
                        // Comma-split tags are not trimmed, so "a, b" gives "a" and " b".
                        tags.addAll(daTag.split(","))
                    } else {
                        tags.add(daTag)
                    }
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            // The catch only logs; dates and tags gathered so far are still used.
            println(" @1234 Went inside ArrayIndexOutOfBoundsException")
        }
        dates.sort()
        // Empty and "No tags" entries are kept out of the menu.
        if (tags.contains("")) { tags.remove("") }
        if (tags.contains("No tags")) { tags.remove("No tags") }
        setupFlagsOptionsMenu(dates, tags.toList())
    } // end function parse flags


    private fun showFlagAsNewForThisUser(flagUser: FlagUserAWS?, flag: FlagModelAWS?): Boolean {
        if (flagUser == null || flag == null) {
            return false
        } else {
            // isNewFlag "1" means new regardless of time.
            if (flagUser.isNewFlag == "1") { // user marked flag as a new flag
                return true
            } else {
                // A zero last-seen time means not new.
                if (flagUser.newFlagLastSeen == 0L) {
                    return false
                }
                // Whole hours since newFlagLastSeen, seconds divided by 3600: 90 minutes gives 1
                // and still counts, 125 minutes gives 2 and does not.
                val oldx = flagUser.newFlagLastSeen / 1000
                val diff = ((Date().time / 1000 - oldx) / 3600).toInt()
                // still new if last seen no more than an hour ago
                return flagUser.isNewFlag == "0" && diff <= 1
            }
        }
    } // end function show flag as new for this user


    private fun setupFlagsOptionsMenu(list_of_dates: List<kotlin.Long>, tags: List<String>) {
        activity?.runOnUiThread(object : java.lang.Runnable {
            override fun run() { // Define what new items to show, open/closed, show/hide flags
                // The flags load ends on a worker thread; by then the user may have left the map.
                if (view != null) FlagsOptionsMenuRunnable(this@MapFragment, list_of_dates, tags).run()
            }
        })
    } // end function refresh options menu

    private fun saveFlagOptions() {
        log { "save flag options" }
        // The tag set is stored as the same object, not a copy, so later toggles also change the
        // saved options.
        val flagOptions = FlagOptions(
            startDate,
            endDate,
            showFlagsOption,
            newFlagsOption,
            newChatsOption,
            openOption,
            closedOption,
            kDisplayTagFilters
        )
        mapViewModel.flagOptions = flagOptions
    }

    /**
     * Restores the flag filter options and the enabled GIS layers from the view model.
     */
    private fun loadFlagOptions() {
        //Get the view model flag option!
        mapViewModel.flagOptions?.let { it ->
            log { "Loading flag options from view model" }
            startDate = it.startDate
            endDate = it.endDate
            showFlagsOption = it.showFlagsOption
            newFlagsOption = it.newFlagsOption
            newChatsOption = it.newChatsOption
            openOption = it.openOption
            closedOption = it.closedOption
            // addAll merges into the current set; when it is the object saved by saveFlagOptions
            // the call leaves it unchanged.
            kDisplayTagFilters.addAll(it.tagFilters)
            // Lets the redraw below pass the throttle.
            forceFlagUpdate = true

            // If we have our filter cells,
            // toggle their values as we just loaded our data model
            requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.adapter?.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.display_tags_recycler_view)?.adapter?.notifyDataSetChanged()

            log { "Flag options loaded" }

            /****
             * Update our views
             */
            showFlags()
        }

        if (mapViewModel.gisLayerEnabledStateMap.isNotEmpty()) {
            log { "Restoring enabled GIS layers" }
            // For each enabled layer with recorded ids, new layers are built from its URLs with
            // new ids; layers carrying the earlier ids are removed from this map before the new
            // ones are added.
            mapView?.map?.operationalLayers?.let { operationalLayers ->
                for ((key, value) in mapViewModel.gisLayerEnabledStateMap.entries) {
                    if (value) {
                        log { "GIS layer $key is enabled" }
                        if (mapViewModel.gisLayerEnabledStateMap.containsKey(key) && mapViewModel.gisLayerUrlIds.containsKey(key) && mapViewModel.gisLayerEnabledStateMap[key]!!) {
                            val urls = mapViewModel.gisLayerUrls[key]
                            urls?.let {
                                val layers = mutableListOf<FeatureLayer>()
                                val urlIds = arrayListOf<String>()
                                for (url in it) {
                                    val urlFixed = url.fullTrim()
                                    val serviceFeatureTable = ServiceFeatureTable(urlFixed)
                                    val featureLayer = FeatureLayer(serviceFeatureTable)
                                    val layerId = UUID.randomUUID().toString()
                                    urlIds.add(layerId)
                                    featureLayer.id = layerId
                                    log { "Adding layer ${featureLayer.id} for $key, ${operationalLayers.size} operational layers" }
                                    layers.add(featureLayer)
                                }
                                // Layers of an earlier pass still on this map are taken off first.
                                val earlierIds = mapViewModel.gisLayerUrlIds[key] ?: arrayListOf()
                                operationalLayers.removeAll { it.id in earlierIds }
                                mapViewModel.gisLayerUrlIds[key] = urlIds
                                operationalLayers.addAll(layers)
                            }
                        }
                    } else {
                        log { "GIS layer $key is disabled" }
                    }
                }

                // Refreshes the drawer list with the restored states.
                setupFeatureList()
            }
        }
        if (mapViewModel.showFlagDetailsOnResume) {
            // Titles stay visible for 2 s after returning, then showFlagDetailsOnResume is
            // cleared; Handler() uses the calling thread's looper.
            Handler().postDelayed({
                mapViewModel.showFlagDetailsOnResume = false
            }, 2000)
        }
    }

    /**
     * Builds the marker image for a flag. With detail, shows the title and,
     * for a new flag, a "New flag!" status.
     */
    private fun getMarkerImageForFlag(flag: FlagModelAWS, hasDetail: Boolean, title: String?, hasNewChat: Boolean, isNewFlag: Boolean): BitmapDrawable {
        // Each status has a chat variant. Any other status uses the cancel button image.
        val image: Int = when (flag.status) {
            FlagModelAWS.OPEN -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_open_with_chat
                }
                else -> {
                    R.drawable.flag_open
                }
            }
            FlagModelAWS.CLOSED -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_closed_with_chat
                }
                else -> {
                    R.drawable.flag_closed
                }
            }
            FlagModelAWS.URGENT -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_urgent_with_chat
                }
                else -> {
                    R.drawable.flag_urgent
                }
            }
            else -> R.drawable.button_cancel
        }

        // After onDestroy the layout is not inflated; a 100 × 100 error icon is returned instead.
        if (!onDestroyCalled) {
            // Inflate the flag marker layout
            val flagPin = layoutInflater.inflate(R.layout.flag_view, null)

            //Set flag detail
            flagPin.findViewById<TextView>(R.id.flag_title).apply {
                // With detail and a title the title shows; without detail it is hidden but keeps
                // its space.
                if (hasDetail) {
                    title?.let {
                        visibility = View.VISIBLE
                        text = title
                    }
                } else visibility = View.INVISIBLE
            }

            //Set flag status
            flagPin.findViewById<TextView>(R.id.flag_status).apply {
                if (hasDetail) {
                    if (isNewFlag) {
                        text = "New flag!"
                        visibility = View.VISIBLE
                    } else visibility = View.INVISIBLE
                } else visibility = View.INVISIBLE
            }

            //Set flag image
            flagPin.apply { findViewById<ImageView>(R.id.flag_image).setImageDrawable(ActivityCompat.getDrawable(App.ctx, image)) }
            // The inflated pin is drawn into a bitmap at its measured size.
            return BitmapDrawable(createBitmapFromView(activity, flagPin))
        } else {
            return BitmapDrawable(
                Bitmap.createBitmap(
                    ActivityCompat.getDrawable(
                        App.ctx,
                        R.drawable.ic_error_outline_white_24dp
                    )!!.toBitmap(100, 100, Bitmap.Config.ARGB_8888)
                )
            )
        }
    }

    /**
     * function to convert view to bitmap
     */
    private fun createBitmapFromView(context: Context?, view: View): Bitmap {
        if (context != null) {
            // Screen size is passed to measure as raw numbers; their mode bits are zero, which
            // MeasureSpec reads as UNSPECIFIED, so the view takes its content size and the bitmap
            // matches it.
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.measure(metrics.widthPixels, metrics.heightPixels)
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
            view.buildDrawingCache()
            val bitmap = Bitmap.createBitmap(
                view.measuredWidth, view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        } else {
            // Without a context an error icon bitmap is returned.
            return Bitmap.createBitmap(
                ActivityCompat.getDrawable(
                    App.ctx,
                    R.drawable.ic_error_outline_white_24dp
                )!!.toBitmap(100, 100, Bitmap.Config.ARGB_8888)
            )
        }
    }

    override fun onPause() {
        // Save the user's option choices.
        saveFlagOptions()

        // Save the current view point unless we manually saved it.
        if (!manuallySavedViewpoint) {
            // Saved before the map view is paused and its overlays cleared.
            saveCurrentViewpoint()
        } else {
            manuallySavedViewpoint = false
        }

        // Unregister the broadcast receivers.
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(flagActionReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(clearGraphicsOverlaysReceiver)
        kGpsLocationReceiver?.let{
            LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(it)
        }

        // Pause the MapView.
        mapView?.pause()

        // Clear the map.
        mapView?.graphicsOverlays?.clear()

        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // The view is disposed and the flag set, so later marker requests return the error icon.
        mapView?.dispose()
        mapView?.graphicsOverlays?.clear()
        onDestroyCalled = true
        super.onDestroy()
    }

    /**
     * Saves the current viewpoint and map scale in the view model. If the mapView is null, nothing is saved.
     * The viewpoint can be used for later display.
     */
    internal fun saveCurrentViewpoint() {
        // Does nothing without a map view or current viewpoint; the scale is stored beside it for
        // onResume.
        mapView?.let {mapView ->
            mapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE)?.let {
                mapViewModel.viewpoint = it
                MapFragment.mapView?.let { currentMapView ->
                    mapViewModel.scale = currentMapView.mapScale
                }
            }
        }
    }

    /**
     * Returns true if an ambiguous alignment (or track) has been chosen, i.e. the chosen alignment is not empty.
     */
    private fun wasAmbiguousAlignmentChosen(): Boolean {
        return chosenAlignment.isNotEmpty()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Consumed here: the flag and flag-user JSON come from the arguments, and the map zooms to
        // the flag only when both parse.
        if (IS_LOAD_FLAG_FROM_MESSAGE) {
            IS_LOAD_FLAG_FROM_MESSAGE = false
            if (arguments != null) {
                val flag = requireArguments().getString("flag")
                val flagUser = requireArguments().getString("flagUser")
                // Extract the data…
                val flagModel: FlagModelAWS = Gson().fromJson(flag, FlagModelAWS::class.java)
                val flagUserModel: FlagUserAWS? = Gson().fromJson(flagUser, FlagUserAWS::class.java)
                if(flagModel != null && flagUserModel != null){
                    zoomMap(flagModel)
                }
            }
        }


        mapView?.resume()

        //GPS Location Receiver
        kGpsLocationReceiver?.let {
            // Registered here and removed in onPause.
            LocalBroadcastManager.getInstance(App.ctx).registerReceiver(
                it,
                IntentFilter(LocationUpdatesService.ACTION_BROADCAST)
            )
        }

        //Flag Receiver
        val flagReceiver = LocalBroadcastManager.getInstance(App.ctx)
        // One receiver for four actions; each filter adds its own registration.
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("saveFlag"))
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("deleteFlag"))
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("editFlag"))
        flagReceiver.registerReceiver(flagActionReceiver, IntentFilter("saveFlagUser"))

        //Clear GraphicsOverlays Receiver
        flagReceiver.registerReceiver(
            clearGraphicsOverlaysReceiver,
            IntentFilter("clearGraphicsOverlays")
        )
        // Restores the saved viewpoint unless onViewCreated already did; a NaN saved scale becomes
        // 1:4000.
        if (!setViewpointInOnViewCreated) {
            val viewpoint = mapViewModel.viewpoint
            if (viewpoint != null) {
                log { "Restoring saved viewpoint" }
                mapView?.let { mapView ->
                    mapView.setViewpoint(viewpoint)
                    mapViewModel.scale?.let {
                        mapView.setViewpointScaleAsync(if (it.isNaN()) 4000.0 else it)
                    }
                }
            }
        }
        // With the location service stopped, a button left at Off Site or Center goes back to On
        // Site.
        if (!LocationUpdatesService.RUNNING) {
            // Set text of on-off-site
            val onOffSiteButton =
                requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)
            if (onOffSiteButton != null) {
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
        imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        mapView?.let {
            // Listeners are attached again on each resume.
            setMapListeners(it)
        }
        // Last, so the drawer and flags use the restored filters.
        loadFlagOptions()
    }

    /**
     * Updates the station finder from the visible map area or the user's location and the
     * alignments saved for the current project.
     */
    fun setUpStationFinder(map: MapView) {
        var isChange = false
        // Non-forced calls are throttled to one per 500 ms and blocked by stopSetup; a forced call
        // bypasses both and marks the pass as a change.
        if (!forceStationFinderUpdate) {
            // Run at most once every 500 ms
            val currentTime = System.currentTimeMillis()
            if (lastUpdate != 0L) {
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
            log { cancelledAlignmentSelectionLog }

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
        // First pass with no initial viewpoint: this centre and the current scale become the
        // snap-back target.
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

        // Six-decimal strings for the coordinate-only flag dialog: 40.12345678 becomes
        // "40.123457".
        centerLatInDoubleLimit = "%.6f".format(centerLatInDouble)
        centerLongInDoubleLimit = "%.6f".format(centerLongInDouble)

        centerLat = mapCenterLocation.latitude.toString()
        centerLong = mapCenterLocation.longitude.toString()

        // The user's location drives the finder only when the stored switch is on and the user is
        // not panning.
        val useUserLocationArithmeticInsteadOfMapCenter: Boolean =
            (db.getBoolean(stringRes(R.string.use_user_location)) && !userIsMovingMap)

        var distanceLocation: Location? = null
        val useMapCenterLocation = {
            distanceLocation = mapCenterLocation
        }

        // Distance source: the user's location when one is stored, otherwise the map centre.
        val userLocation = this.userLocation
        if (userLocation != null) {
            log { "Using the user's location for the station finder" }

            distanceLocation = Location("User location")
            distanceLocation!!.latitude = userLocation.latitude
            distanceLocation!!.longitude = userLocation.longitude
        } else {
            useMapCenterLocation()
        }

        // Off-site mode is recomputed each pass; forced passes leave it false.
        useOffSiteStationFinderWithLocationTrackingOn = false
        requireView().findViewById<OnStationCompoundButton>(R.id.on_off_site)?.let { button ->
            if (LocationUpdatesService.RUNNING && !isChange) {
                distanceLocation?.let { trackedLocation ->
                    userDistance = trackedLocation.distanceTo(mapCenterLocation)
                    val distance = userDistance
                    log { """Closest distance to the alignment is $userDistance""" }

                    // more than 5 meters between the user and the map center
                    useOffSiteStationFinderWithLocationTrackingOn = if (distance > 4.99) {
                        log { setToCenterLog }

                        button.setText(stringRes(R.string.center))
                        button.setImage(R.drawable.button_location_tracking_green)
                        true
                    } else {
                        log { setToOffSiteLog }

                        button.setText(stringRes(R.string.off_site))
                        button.setImage(R.drawable.button_location_tracking_green)
                        false
                    }
                }
            }
        }

        var stationFinderLocation: Location? = mapCenterLocation
        // Otherwise the map centre is the finder's location, marked by the crosshair.
        if (useUserLocationArithmeticInsteadOfMapCenter && !useOffSiteStationFinderWithLocationTrackingOn && this.userLocation != null) {
            log { useUserLocationLog }

            // Working from the user's location, the crosshair is hidden.
            stationFinderLocation = this.userLocation!!
            requireView().findViewById<ImageView>(R.id.station_finder_crosshair).visibility =
                View.GONE
        } else {
            log { snapOnFirstOpenLog }

            // A forced or moved-away pass marks the map as moved away, drops the pending snap and
            // clears isChange, so no snap runs below; the crosshair ends hidden when any row has
            // two columns and visible otherwise.
            if (isChange || userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn) {
                isChange = false
                snapToUserLocation = false
                userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = true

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

        // A forced pass from the user's location keeps isChange and snaps back to the user; a
        // pending snap request also snaps, once.
        if (snapToUserLocation || isChange) {
            log { snapBackLog }

            if (snapToUserLocation) {
                snapToUserLocation = false
            }

            snapToUserLocation()
        }

        // At 3 or more map units per dp, zoomed out, an open finder is closed and hidden.
        if (map.unitsPerDensityIndependentPixel >= 3.0) {
            if (isStationFinderOpen()) {
                closeStationFinder()
                hideStationFinder()
            }
        } else {

            // Zoomed in, the finder opens on its own unless it is open, a callout is showing or
            // the user closed it; it ends hidden when any CSV row has two columns.
            if (!isStationFinderOpen() && !showingCallout && !mapViewModel.userExplicitlyClosedStationFinder) {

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
            // The callout guard lasts one pass.
            if (showingCallout) {
                showingCallout = !showingCallout
            }
        }

        // Get the alignment indices saved for the current project
        val currentProjectDb = TinyDB(App.ctx)
        val currentProjectName = currentProjectDb.getString(stringRes(R.string.current_project_name))
        // Alignment indices are stored per project as a list and as a map from alignment name to
        // its indices; without both, the labels are left as they are.
        val listOfAlignmentIndices =
            currentProjectDb.getString(currentProjectName + ProjectsViewModel.ALIGNMENT_INDICES)
        val hashMapOfAlignmentIndices =
            currentProjectDb.getString(currentProjectName + ProjectsViewModel.ALIGNMENT_INDICES_HASH_MAP)
        if (listOfAlignmentIndices.isNotEmpty() && hashMapOfAlignmentIndices.isNotEmpty()) {

            stationFinderLocation?.let { location ->
                // parse the data back from string to their respective classes
                val gson = Gson()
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
                // Tapping the alignment name drops the chosen alignment and the explicit choice
                // and forces a pass, so the user can pick again.
                textView?.setOnClickListener {
                    // Let the user pick the alignment again
                    chosenAlignment = ""
                    mapViewModel.userExplicitlyChoseAlignment = false
                    forceStationFinderUpdate = true
                    setUpStationFinder(map)
                }

                // A chosen alignment missing from the map gives null here and the pass ends
                // without changes.
                val alignmentsToSearch = if (wasAmbiguousAlignmentChosen()) {
                    alignmentIndicesHashMap[chosenAlignment]
                } else {
                    alignmentIndices
                }
                // Sorted with DistanceComparator for the finder's location; the first two entries
                // are taken as the closest and second-closest stations.
                val sortedStations = alignmentsToSearch?.sortedWith(DistanceComparator(location))

                sortedStations?.let { closestStations ->
                    if (closestStations.size >= 2) {
                        log { closestAlignmentsKnownLog }

                        val closestStation = closestStations[0]
                        val secondClosestStation = closestStations[1]
                        // closest station: red pin
                        val closestStationPin =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.RED, 6.0.toFloat())
                        closestStationPin.outline =
                            SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 6.0f)
                        // second closest station: blue pin
                        val secondClosestStationPin =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.BLUE, 6.0f)
                        secondClosestStationPin.outline =
                            SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 6.0.toFloat())
                        // Attaches kGraphicsOverlay when the view has no overlays.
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
                                e { Exception(addAlignmentPointsError.format(exception.message)) }
                            }

                        }

                        val alignmentClosestLatLong =
                            Point(
                                closestStation.longitudeValue,
                                closestStation.latitudeValue,
                                SpatialReferences.getWgs84()
                            )
                        val alignmentSecondClosestLatLong =
                            Point(
                                secondClosestStation.longitudeValue,
                                secondClosestStation.latitudeValue,
                                SpatialReferences.getWgs84()
                            )

                        Graphic(
                            alignmentClosestLatLong,
                            closestStationPin
                        )

                        Graphic(
                            alignmentSecondClosestLatLong,
                            secondClosestStationPin
                        )

                        val userLatLongPin =
                            SimpleMarkerSymbol(SimpleMarkerSymbol.Style.TRIANGLE, Color.CYAN, 15.0f)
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
                        // Both nearest stations lie on one alignment, so the station can be
                        // computed from them.
                        if (closestStation.stationAlignment == secondClosestStation.stationAlignment) {
                            ambiguousAlignment = false

                            log { unambiguousAlignmentLog }

                            if (useUserLocationArithmeticInsteadOfMapCenter) {
                                // Elevation in feet, truncated: 100 m gives 328 FT.
                                val elevationText =
                                    "Elev. " + (elevationInMeters * 3.280839895013123).toInt() + " FT"
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text =
                                    elevationText
                            } else {
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text =
                                    stringRes(R.string.no_elevation)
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

                            val closestStationLocation = Location("A")
                            closestStationLocation.latitude = alignmentClosestLatLong.y
                            closestStationLocation.longitude = alignmentClosestLatLong.x
                            val secondClosestStationLocation = Location("B")
                            secondClosestStationLocation.latitude = alignmentSecondClosestLatLong.y
                            secondClosestStationLocation.longitude = alignmentSecondClosestLatLong.x

                            // distance between A and B
                            val alignmentDistance =
                                closestStationLocation.distanceTo(secondClosestStationLocation)
                            // distance between the user point and A
                            val closestStationToUserDistance =
                                location.distanceTo(closestStationLocation)
                            // distance between the user point and B
                            val secondClosestStationToUserDistance =
                                location.distanceTo(secondClosestStationLocation)

                            // In feet: the law of cosines gives the distance from A along A-B (beta)
                            // and the perpendicular offset of the user from that line (xIntercept)
                            val alignmentDistanceFeet = alignmentDistance * 3.280839895013123
                            val closestStationToUserFeet = closestStationToUserDistance * 3.280839895013123
                            // Law of cosines: beta is the distance from A along A–B to the foot of
                            // the perpendicular from the user, xIntercept the perpendicular
                            // distance. With A–B 100 ft, user–A 60 ft and user–B 80 ft: beta =
                            // (10000 + 3600 − 6400) / 200 = 36 and xIntercept = √(3600 − 1296) =
                            // 48.
                            val beta =
                                ((alignmentDistanceFeet.pow(2) + closestStationToUserFeet.pow(2) -
                                        (secondClosestStationToUserDistance * 3.280839895013123).pow(2)) / (alignmentDistanceFeet * 2))
                            // If rounding makes the root's argument negative, sqrt gives NaN and
                            // toInt() turns it into 0, which shows as CL.
                            val xIntercept = sqrt(
                                (closestStationToUserFeet.pow(2) - beta.pow(2))
                            ).toInt()

                            // These x/y values are WGS84 degrees. The spatial reference passed
                            // here only tags the points. Only x and y are read, for the side test,
                            // and the user point is the station finder's location.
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
                                Point(location.longitude, location.latitude, spatialReference)

                            val closestAlignmentX: Double = locationACoordinates.x
                            val closestAlignmentY: Double = locationACoordinates.y
                            val secondClosestAlignmentX: Double = locationBCoordinates.x
                            val secondClosestAlignmentY: Double = locationBCoordinates.y
                            val userX: Double = locationUserCoordinates.x
                            val userY: Double = locationUserCoordinates.y

                            // Station values of the two nearest indices; beta is subtracted from
                            // or added to A's station depending on which way the stations run.
                            val closestAlignmentStation =
                                closestStation.station
                            val secondClosestAlignmentStation =
                                secondClosestStation.station
                            val normalizedYPositionA =
                                (closestAlignmentStation - beta).toInt()
                            val normalizedYPositionB =
                                (closestAlignmentStation + beta).toInt()
                            // Station text as "hundreds+remainder" with the offset left (L),
                            // right (R) or on the centerline (CL)
                            val stationEstimate =
                                if (closestAlignmentStation < secondClosestAlignmentStation) {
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
                                    // When A's station is not below B's, stations increase from B
                                    // to A, so the side is taken along B→A; both branches face
                                    // up-station.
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
                            // Stored and shown; the set-location button passes these label texts
                            // to the flag dialog.
                            currentStationText = stationEstimate
                            val station = requireView().findViewById<TextView>(R.id.station)
                            station.text = stationEstimate
                            requireView().findViewById<TextView>(R.id.alignment_label).text =
                                closestStations[0].stationAlignment
                            currentStationAlignment = closestStations[0].stationAlignment

                            // Station limits are stored per project as alignment name to begin and
                            // end stations.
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
                                        // An offset over 300 ft or normalizedYPositionB outside
                                        // the alignment's limits drops a chosen alignment unless
                                        // the user picked it; with limits 1000–5000, 5100 is
                                        // outside. An offset over 300 ft also drops the explicit
                                        // choice, so the next such pass clears the alignment.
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
                            // A chosen alignment keeps the current labels.
                            if (wasAmbiguousAlignmentChosen()) {
                                return
                            }
                            ambiguousAlignment = true
                            log { ambiguousAlignmentLog }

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

                            // The two nearest alignment names become choice buttons; tapping one
                            // chooses it explicitly and forces a pass.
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
                            // Two or fewer on screen hide Other; more fill others with the rest.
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
                                            // Other opens a list of the remaining on-screen
                                            // alignments; picking one chooses it explicitly and
                                            // forces a pass.
                                            setOnClickListener {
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
                                            // This branch lists every alignment from the distance
                                            // map.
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

            log { noAlignmentDataLog }

        }
    }

    /**
     * State shared by every instance and by the helper classes; it outlives any one fragment view.
     */
    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }

        const val FLAGS = "flags"
        /**
         * Read once and cleared by onResume, which then zooms to the flag in the arguments.
         */
        var IS_LOAD_FLAG_FROM_MESSAGE = false
        const val KEY_FEATURE_LAYERS = "key_feature_layers"
        private const val REQUEST_TAKE_PHOTO = 1
        /**
         * Rows of the alignment-index file read last by createProjectMap; a two-column row means
         * the project has coordinates but no station data.
         */
        var csv: List<List<String>>? = null
        /**
         * Values from a random CSV row, filled by createProjectMap.
         */
        var getAlignment: String? = null
        var getLat: String? = null
        var getLong: String? = null
        var getStation: String? = null
        var getStationLong: Long? = null
        var lastMessageToUpdate: String? = null
        /**
         * Assigned from the layout in onViewCreated and used wherever the map is touched.
         */
        var mapView: MapView? = null
        var myBitmap: Bitmap? = null
        var newFlags: ArrayList<FlagModelAWS>? = null
        /**
         * Point of the last flag placed by showFlags.
         */
        var flagPoint: Point? = null
        /**
         * Enabled project's code and name, written by createProjectMap.
         */
        var projectCode: String? = null
        var projectName: String? = null
        /**
         * Both start true; the set-location button and the station finder rewrite isItemSizeTwo
         * from the CSV rows.
         */
        var isItemSizeTwo = true
        var isItemSizeFour = true
        /**
         * Flag-user entries keyed by the flag's createdDate; showFlags draws only flags that have
         * one.
         */
        var kCurrentFlagUserEntries = hashMapOf<Long, FlagUserAWS>()
        // Refilled by the chat history callbacks off the main thread while the UI reads it.
        var kUserDetails = ConcurrentHashMap<String, UserProfileAWS>()
    }
}
