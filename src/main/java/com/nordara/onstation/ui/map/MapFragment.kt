package com.nordara.onstation.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Callout
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.util.ListenableList
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.toastSuccess
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.views.EditFlagDialog
import com.nordara.onstation.views.FlagDialog
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Map screen that holds flag, dialog and layer state; flag saves, edits and deletes reach it as
 * broadcasts handled by the receivers below.
 */
class MapFragment : Fragment() {
    //Member Variables:
    private lateinit var mapViewModel: MapViewModel
    private var projectsViewModel: ProjectsViewModel? = null
    /**
     * Built from App.ctx because property initializers run when the fragment is constructed,
     * before it has a context of its own.
     */
    private val storage = Storage(App.ctx)
    lateinit var currentPhotoUri: Uri
    var thisFlagUser: FlagUserAWS? = null
    var flagModel: FlagModelAWS? = null

    private var kGpsLocationReceiver: BroadcastReceiver? = null
    private var kInitialViewpoint: Viewpoint? = null
    internal val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var currentPhotoPath: String? = null
    private var currentPhotoUuid: String? = null
    internal var mapper: DynamoDBMapper? = null

    private var initialLoad = false
    var absolutelyShowThisFlag = false
    internal var ambiguousAlignment = false
    private var cancelledAlignmentSelection = false
    private var elevationInMeters = 0.0
    internal var chosenAlignment = ""
    private var initialViewpointScale: Double = 0.0

    private var currentStationAlignment = ""
    private var currentStationText = ""
    internal var forceFlagUpdate = false
    private var userHasMovedMapAwayFromTheirLocationWithLocationUpdatesOn = false
    internal val DISPLAY_TAGS = 1
    internal var DISPLAY_GROUP = 0
    private var lastUpdate: Long = 0
    internal var mostRecentChooseAlignmentDialog: AlertDialog? = null

    internal var lastClickedFlagPoint: Point? = null
    internal var userJustMovedMap = false
    internal var onDetails = false
    private var onSiteButtonBool = false
    internal var userIsMovingMap = false
    private var lastUpdateForShowFlagsMethod: Long = 0
    private val SHOW_FLAGS_THROTTLE: Long = 3000
    internal var startDate: Date? = null
    internal var endDate: Date? = null
    internal var forceStationFinderUpdate = false
    internal var userDistance  = 0f
    internal var flagDateThresholdMinimum = 0L
    internal var flagDateThresholdMaximum = 0L
    /**
     * A HashSet, so adding the same tag twice keeps a single entry.
     */
    internal val kDisplayTagFilters = HashSet<String>()

    private var ishideCrossMark = false
    internal var showingCallout = false
    internal var chatsListSetup = false
    private var lastGISLayerClickedOn = ""
    private var showingStationingDialogAlready = false
    private var projectLimitAlertBool = false
    internal var userHasNoFlags = false
    private var useOffSiteStationFinderWithLocationTrackingOn = false
    internal var mostRecentClickedAlignment = ""

    private var madeDir = false

    private var askedIfOnProjectAndSaidYes = false
    private var askedIfOnProjectSecondTimeAndSaidYes = false
    private var centerLatInDouble: Double? = null
    private var centerLatInDoubleLimit: String? = null
    private var centerLongInDouble: Double? = null
    private var centerLongInDoubleLimit: String? = null
    internal var closedOption = false
    internal var openOption = false
    private var forceSnapToUserLocation = false
    internal var kFlagDialog: FlagDialog? = null
    private var kFlagGraphicsList: ListenableList<Graphic>? = null
    internal var kMostRecentCallout: Callout? = null
    private var kMostRecentDialog: AlertDialog? = null
    internal var kMostRecentEditFlagDialog: EditFlagDialog? = null
    private var kProjectCenterLocation: Location? = null
    private var loadingProjectDialog: AlertDialog? = null
    private var manuallySavedViewpoint = false
    internal var onChat = false
    private var onDestroyCalled = false
    private var setFlagMode = false
    private var setViewpointInOnViewCreated = false
    private var snapToUserLocation = false
    private var stationFinderOpen = false
    internal var stopSetup = false
    private var userLocation: Location? = null
    private var userLocationFinder = false
    internal var kFlags = ArrayList<FlagModelAWS>()
    internal var kFlagsCopy = ArrayList<FlagModelAWS>()
    private var topBarButtons = ArrayList<OnStationCompoundButton>()
    private var path = ""
    private var showFlagsOption = true
    internal var newFlagsOption = true
    internal var newChatsOption = true
    private var kGraphicsOverlay = GraphicsOverlay()
    internal var kFlagsOverlay = GraphicsOverlay()
    private var centerLat = ""
    private var centerLong = ""
    private var featureList = ArrayList<FeatureLayerInfo>()

    // Reacts to flag save, edit and delete broadcasts by closing dialogs and reloading the flags
    private var flagActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the action string picks the branch; an intent with no action or any other
            // action is ignored.
            when (intent?.action) {
                "deleteFlag" -> {
                    kMostRecentCallout?.dismiss()
                    // Assumes MessagesFragment.messageModel is set before a delete broadcast
                    // arrives; the !! throws otherwise.
                    MessagesFragment.messageModel!!.clear()
                    // With no clicked flag point there is nothing to recenter on, so a delete then
                    // only dismisses the callout, clears messages and skips the reload.
                    if (lastClickedFlagPoint != null) {
                        mapView?.setViewpointCenterAsync(lastClickedFlagPoint)
                        // forceFlagUpdate is raised before every loadFlags call in this receiver,
                        // so each reload runs with it set.
                        forceFlagUpdate = true
                        loadFlags()
                    }
                }
                "editFlag" -> {
                    kMostRecentCallout?.dismiss()
                    kMostRecentEditFlagDialog?.dismiss()
                    toastSuccess("Successfully edited flag")
                    mapView?.setViewpointCenterAsync(lastClickedFlagPoint)
                    forceFlagUpdate = true
                    loadFlags()
                }
                "saveFlag" -> {
                    kFlagDialog?.dismiss()
                    hideAddFlagLayer()
                    // Needs the fragment's view to exist when "saveFlag" arrives; view!! throws if
                    // it has already been destroyed.
                    view!!.findViewById<TextView>(R.id.map_title_context_label)?.visibility = View.GONE
                    showTopBarButtons()
                    forceFlagUpdate = true
                    loadFlags()
                }
            }
        }
    }

    /**
     * Clears on any intent it receives; the action is not checked.
     */
    private var clearGraphicsOverlaysReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Empties each overlay's graphics but leaves the overlays attached to the map view, so
            // later graphics go into the same overlays.
            mapView?.graphicsOverlays?.forEach { it.graphics.clear() }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so this view model is shared with other fragments of that
        // activity and outlives this fragment; projectsViewModel below belongs to this fragment
        // only.
        mapViewModel = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)
        projectsViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    /**
     * Companion fields live as long as the process, so values left here by one fragment instance
     * are seen by the next.
     */
    companion object {
        const val FLAGS = "flags"
        private var IS_LOAD_FLAG_FROM_MESSAGE = false
        const val KEY_FEATURE_LAYERS = "key_feature_layers"
        private const val REQUEST_TAKE_PHOTO = 1
        private var csv: List<List<String>>? = null
        private var getAlignment: String? = null
        private var getLat: String? = null
        private var getLong: String? = null
        private var getStation: String? = null
        private var getStationLong: Long? = null
        private var lastMessageToUpdate: String? = null
        /**
         * Held in the companion, so one map view is shared by every MapFragment instance and can
         * outlive the view that set it; callers reach it through ?. because it may be null.
         */
        var mapView: MapView? = null
        private var myBitmap: Bitmap? = null
        private var newFlags: ArrayList<FlagModelAWS>? = null
        private var pointy: Point? = null
        private var projectCode: String? = null
        private var projectName: String? = null
        var isItemSizeTwo = true
        var isItemSizeFour = true
        private var kCurrentFlagUserEntries = hashMapOf<Long, FlagUserAWS>()
        private var kUserDetails = hashMapOf<String, UserProfileAWS>()
    }
}
