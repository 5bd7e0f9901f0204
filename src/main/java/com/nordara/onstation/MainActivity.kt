/*
 * Hosts the app's one navigation activity. In onCreate it starts the chat, AWS identity, analytics
 * and in-app update clients, and then lets the login view model's authentication state choose
 * between the login graph and the tabbed main graphs. After sign-in, authenticatedNavigate gives
 * each bottom tab a whole navigation graph. It opens the map when an enabled project exists, and
 * otherwise opens Projects after a splash delay. Cognito device counting, trial countdown dialogs
 * and runtime permission requests all run from its lifecycle methods, and a location service is
 * bound from onStart to onStop. Local broadcasts, registered in onResume and removed in onPause,
 * let other screens ask it to open the map, close the app or show the licence dialog.
 */
package com.nordara.onstation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.annotation.NavigationRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.google.gson.internal.bind.util.ISO8601Utils
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.databinding.ActivityMainBinding
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.network.LocalServices
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.service.Utils
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.ui.login.LoginViewModel
import com.nordara.onstation.ui.map.ChatFragment
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.ui.map.MapViewModel
import com.nordara.onstation.ui.plans.PlansFragmentDirections
import com.nordara.onstation.ui.plans.PlansViewModel
import com.nordara.onstation.ui.settings.SettingsFragment
import com.nordara.onstation.utils.TrialLicense
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.views.ParentActivityImpl
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNReconnectionPolicy

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import io.intercom.android.sdk.Intercom

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.logging.Level
import java.util.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lint check is suppressed because the splash here is a view in the main layout,
 * onstation_splash_screen. It stays on screen until hideSplashScreen sets it to GONE.
 */
@SuppressLint("CustomSplashScreen")
class MainActivity : com.nordara.onstation.ParentActivity(), ParentActivityImpl, NoticeDialogFragment.NoticeDialogListener, CloudinaryInterface, HasNavigator {

    /**
     * bringAppToForeground()
     *
     * If the app is already launched, but the launching activity is not at the top of the activity stack,
     * this method will bring the app to the front. For example, if the user has navigated to another
     * app while this one is running but not open, bringAppToForeground() will bring the app to the foreground.
     *
     */
    private fun bringAppToForeground() {
        val appContext = applicationContext
        val am = appContext.getSystemService(ACTIVITY_SERVICE) as? ActivityManager

        // Both sides are compared as strings. A null top activity, or a launch intent with no
        // component, turns into the text "null", so if both are missing they match and nothing is
        // moved.
        val currentActivity = topActivity.toString()
        val launcherActivity = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
            ?.component
            .toString()

        if (currentActivity != launcherActivity) {
            // Every task of this app is brought forward, not only the launcher's. When
            // ActivityManager is unavailable, am is null and nothing happens.
            am?.appTasks?.forEach { task ->
                task.moveToFront()
            }
        }
    }

    var permsRequestCode = 200
    lateinit var splashMessage: String
    /**
     * Meets the ParentActivityImpl property by exposing the activity itself; onDialogNegativeClick
     * passes it on to callManageSubscriptions.
     */
    override val activity = this


    private var currentProjectPresent = false
    private var isSuspend = false

    private lateinit var idleTimeHandler: Handler
    private var canSetupCognito = true
    lateinit var ad: androidx.appcompat.app.AlertDialog
    lateinit var loginFragNavCtrl: NavController
    lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * onResume registers mMagnetoSensor with the magnetic field sensor only while mSensorMgr is
     * non-null, and onPause removes it under the same check.
     */
    var mSensorMgr: SensorManager? = null
    private var mMagnetoSensor: MagnetoSensor? = null
    private var permissionsHandler: PermissionsHandler? = null


    /**
     * initializePubNub creates it in onCreate; getPubNub asserts it is non-null, so a call before
     * onCreate throws.
     */
    private var pubNub: PubNub? = null
    /**
     * The global layout listener in onCreate updates this after each layout pass;
     * isKeyboardVisible reads it for the destination listener.
     */
    private var keyboardVisible = false
    private var kWatcher: HomeWatcher? = null
    /**
     * kServiceConnection sets and clears both of these; onStop unbinds only when kBound is true.
     */
    private var kService: LocationUpdatesService? = null
    private var kBound = false
    /**
     * Each custom dialog assigned here replaces the last one, so dismissMostRecentDialog can only
     * close the newest.
     */
    private var kMostRecentDialog: AlertDialog? = null
    /**
     * authenticatedNavigate assigns navView, or loadBottomNav does so on demand. activityNavView
     * is set once in onCreate, and logoutDEBUG needs it.
     */
    private var navView: BottomNavigationView? = null
    private var activityNavController: NavController? = null
    /**
     * Holds the label of the last destination as text; onBackPressed compares it with "Settings"
     * and "OnStation License Info".
     */
    private var currentDestination: String? = null
    private var activityNavView: BottomNavigationView? = null
    private var loginViewModel: LoginViewModel? = null
    private var projectsViewModel: ProjectsViewModel? = null
    private var plansViewModel: PlansViewModel? = null
    /**
     * devicesHandler adds one for each device last modified today. A count of 2 brings the warning
     * dialog, and 3 or more brings the lock dialog.
     */
    private var deviceCount: Int = 0
    var prefs: SharedPreferences? = null
    /**
     * devicesHandler writes these working values while it walks the device list.
     */
    private var todayDate: String? = null
    private var modifiedDates: String?  = null
    private var timeStampNow: Long? = null
    private var lastModifiedDates: String? = null

    private var organizationName: String? = null

    /**
     * showCodeDialogWithCustomTitle replaces this each time it opens a licence code dialog.
     */
    var licenseCodeDialog: CodeDialog? = null

    /**
     * Built from App.ctx when the activity is constructed, before onCreate. The email field below
     * reads from it at that moment too.
     */
    private var tinyDB: TinyDB = TinyDB(App.ctx)
    private val networkDispatcher = Dispatchers.IO
    /**
     * uiScope runs on the main thread, and ProjectLicenseCallback reaches it as well. networkScope
     * runs goToMap on the IO dispatcher.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)
    private val networkScope = CoroutineScope(networkDispatcher)

    /**
     * Request code for the flexible update flow; onActivityResult matches on it.
     */
    private val REQUEST_CODE = 11
    /**
     * Read once, at construction. listAllDevices and getEmail use this value, while onCreate reads
     * the same key again into a local.
     */
    private val email : String = tinyDB.getString(stringRes(R.string.logged_in_user))

    /**
     * Passed to the Play services error dialog in checkPlayServices.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000


    fun getOrganizationName(): String? {
        return organizationName
    }

    fun setOrganizationName(organizationName: String?) {
        this.organizationName = organizationName
    }


    /**
     * Prefs is initialised before its uuid is read. The uuid then identifies this client to
     * PubNub.
     */
    private fun initializePubNub() {
        Prefs.initialize(App.ctx)
        val pnConfiguration = PNConfiguration().apply {
            publishKey = "YOUR_PUBNUB_PUBLISH_KEY"
            subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY"
            uuid = Prefs.get().uuid()
            logVerbosity = PNLogVerbosity.NONE
            // After a dropped connection the client retries with a linear back-off, at most 10
            // times.
            reconnectionPolicy = PNReconnectionPolicy.LINEAR
            maximumReconnectionRetries = 10
            // The one setting for other service hosts (see LocalServices) also moves the chat relay.
            LocalServices.host?.let { host ->
                origin = "$host:${LocalServices.PUBNUB_PORT}"
                // When a local host is configured, the origin is built as host:port and TLS is
                // switched off. Otherwise the library's default origin and security settings
                // remain.
                isSecure = false
            }
        }

        // Built once per onCreate; onDestroy unsubscribes it and destroys it.
        pubNub = PubNub(pnConfiguration)

    }


    /**
     * The theme and status bar colour are set before super.onCreate. hideNavView looks up
     * nav_view, so it must come after super.onCreate, once the view hierarchy is in place. The
     * bottom bar stays hidden until a graph is chosen.
     */
    @SuppressLint("ShowToast")
    override fun onCreate(savedInstanceState: Bundle?) {
        // checkalerts reads these preferences for its per-threshold flags, key1 to key5.
        prefs = getSharedPreferences("key",Context.MODE_PRIVATE)
        setTheme(R.style.AppTheme)
        window?.statusBarColor = resources.getColor(
            android.R.color.black)
        super.onCreate(savedInstanceState)
        hideNavView()

        // A user setting keeps the screen awake for as long as this window is shown.
        if (tinyDB.getBoolean(stringRes(R.string.keep_screen_on))) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The bar height comes from the theme's actionBarSize. If that attribute cannot be
        // resolved, the custom view gets a height of 0.
        supportActionBar?.let {
            val tv = TypedValue()
            var actionBarHeight = 0
            if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
            }

            it.setDisplayShowCustomEnabled(true)
            // setDisplayOptions replaces all display flags with SHOW_CUSTOM alone, so the standard
            // title and home items are not drawn.
            it.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM)

            val textviewLayoutParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                actionBarHeight,
                Gravity.CENTER)

            // Inflated with no parent, so the layout params above decide its size. The destination
            // listener later writes each label into actionbar_textview inside this view.
            it.setCustomView(
                View.inflate(
                    this,
                    R.layout.action_bar,
                    null),
                textviewLayoutParams)

            it.show()
        }

        initializePubNub()

        // Turns off the AWS SDK's java.util.logging output.
        Logger.getLogger("com.amazonaws").level = Level.OFF
        val awsMobileClient = AWSMobileClient.getInstance()
        // Initialisation is asynchronous and both callbacks only log. The Cognito calls later in
        // onCreate, such as getUserDetails and listAllDevices, are issued without waiting for it.
        awsMobileClient.initialize(this, AWSConfiguration(this), object : Callback<UserStateDetails> {
            override fun onResult(result: UserStateDetails) {
                Logger.getLogger("App").log(Level.INFO, "AWSMobileClient initialized. User State: " + result.userState)
            }

            override fun onError(e: Exception) {
                Logger.getLogger("App").log(Level.SEVERE, "Initialization error.", e)
            }
        })


        runDebug {
            Intercom.initialize(
                application,
                "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID"
            )
        }

        // Starts App Center with its analytics and crash modules; the next line then turns crash
        // reporting on explicitly.
        AppCenter.start(
            application, "YOUR_APP_CENTER_SECRET",
            Analytics::class.java, Crashes::class.java
        )
        Crashes.setEnabled(true)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // An empty reselect listener means tapping the tab already shown does not reach the
        // item-selected listener, so that tab's graph is not reloaded.
        navView.setOnNavigationItemReselectedListener { }

        // Both are kept in fields for later use by logoutDEBUG, goToMessageFragment, navigateTo
        // and the receivers.
        val navController = findNavController(R.id.nav_host_fragment)

        activityNavView = navView

        activityNavController = navController

        plansViewModel = ViewModelProvider(this).get(PlansViewModel::class.java)
        projectsViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)

        // Destination labels from the navigation graphs drive this listener, so renaming a label
        // changes behaviour. "Map" hides an open keyboard and "Projects" checks the licence again.
        // Every label is written into the custom action bar title while the bar is showing.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            log { "Navigating to ${destination.label}" }

            currentDestination = destination.label.toString()

            if (isKeyboardVisible() && destination.label == "Map") {
                hideKeyboard(this@MainActivity)
            }

            if (destination.label == "Projects") {
                checkIfUserIsLicensed()
            }

            supportActionBar?.let {

                if (it.isShowing) {
                    it.customView.findViewById<TextView>(R.id.actionbar_textview).text = destination.label.toString()
                }

            }
        }

        // AUTHENTICATED and UNAUTHENTICATED each switch graphs. Any other state leaves the current
        // screen alone, and the observer is tied to this activity's lifecycle.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        loginViewModel?.authenticationState
            ?.observe(this, Observer { authState ->
                when (authState) {
                    LoginViewModel.AuthenticationState.AUTHENTICATED -> authenticatedNavigate(navView, navController)
                    LoginViewModel.AuthenticationState.UNAUTHENTICATED -> logout(navView, navController)
                    else -> {}
                }
            })

        // The projects index is fetched only while initial_download_csv reads false; this method
        // never sets that flag.
        if (!tinyDB.getBoolean("initial_download_csv")) {
            S3Utils.getProjectsIndex()
        }

        // Pressing home hides the keyboard. onDestroy calls stopWatch to end the watcher.
        kWatcher = HomeWatcher(this)
        kWatcher!!.setOnHomePressedListener(object : OnHomePressedListener {
            override fun onHomePressed() {
                hideKeyboard(this@MainActivity)
            }
        })

        kWatcher?.startWatch()

        // Check that the user hasn't revoked permissions by going to Settings.
        if (Utils.requestingLocationUpdates(this)) {
            if (!checkLocationPermissions()) {
                requestLocationPermissions()
            }
        }

        val email = tinyDB.getString(stringRes(R.string.logged_in_user))

        if (email.isNotEmpty()) {
            // With a signed-in email, that email is attached to crash reports, and the user's
            // Cognito details are requested in the background.
            crashlytics.setCustomKey("user_email", email)
            AWSClient.getInstance().getUserDetails(email, object : GetDetailsHandler {
                override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {
                    if (cognitoUserDetails != null) {
                        // The details are cached as JSON under logged_in_user_details, and
                        // logoutDEBUG overwrites that same key. A null result leaves the cache as
                        // it was.
                        tinyDB.putString(stringRes(R.string.logged_in_user_details), Gson().toJson(cognitoUserDetails))
                    }
                }

                override fun onFailure(exception: Exception) {
                    e(FailureExceptionProvider(exception))
                }

            })

        }


        //Custom Keyboard code below.
        //Listener to observe global layout changes and handle different events
        val activityMainRoot = findViewById<ConstraintLayout>(R.id.activity_main_root)
        // Runs after every layout pass of the root, so keyboardVisible follows the soft keyboard
        // opening and closing.
        activityMainRoot.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                findViewById<ConstraintLayout>(R.id.activity_main_root).getWindowVisibleDisplayFrame(r)
                // The keyboard counts as visible when the strip below the visible frame is taller
                // than 15% of the root height. With a 2000 px root and r.bottom 1100, 900 > 300,
                // so it is visible. With r.bottom 1900, 100 < 300, so it is not.
                val screenHeight = findViewById<ConstraintLayout>(R.id.activity_main_root).rootView.height
                // r.bottom is the position above soft keypad or device button.
                keyboardVisible = (screenHeight - r.bottom) > (screenHeight * 0.15)
            }
        })

        // Only a FLEXIBLE update is started, and only when Play reports an update available and
        // allows that type. The result returns to onActivityResult under REQUEST_CODE.
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        // Returns an intent object that you use to check for an update.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        log { "Checking for app update" }

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                log { "Update available, starting flexible update" }
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    REQUEST_CODE)
            }
        }




        // Each of these issues its own profile or device request, so their callbacks may finish in
        // any order.
        checkIfUserIsLicensed()
        listAllDevices()
        loadOrganizationName()

        // Permissions are requested last, after every listener above is in place.
        requestAllNeededPermissions()

    }


    /**
     * Only the update flow's result is checked; a result other than RESULT_OK is just logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                log { "Update flow failed! Result code: $resultCode" }
            }
        }
    }

    //This will list the current active devices after someone signs in
    fun listAllDevices() {

        // Lists up to 60 of the user's devices, with no pagination token, for the email read at
        // construction. devicesHandler receives the success or the failure.
        AWSClient.getInstance().userPool.getUser(email).listDevicesInBackground(60,null,devicesHandler)
    }

    /**
     * For each device, the first ten characters of its last-modified date text are compared with
     * the text Helper.convertToDate gives for the current time. Only an exact match counts the
     * device. The threshold checks run after the loop.
     */
    private var devicesHandler  : DevicesHandler = object : DevicesHandler{

        override fun onSuccess(devices: MutableList<CognitoDevice>?) {
            // devices!! throws if the SDK hands over a null list.
            for (i in 0 until devices!!.size) {
                System.out.println("***last modified dates" + devices[i].lastModifiedDate)

                lastModifiedDates = devices[i].lastModifiedDate.toString()

                // substring(0, 10) throws if the date text is shorter than ten characters.
                modifiedDates = lastModifiedDates?.substring(0, 10)

                println("***substring" + modifiedDates)

                timeStampNow =  System.currentTimeMillis()

                todayDate  = Helper.convertToDate(timeStampNow!!)

                if(todayDate == modifiedDates){
                    deviceCount+=1
                    println("***DC" + deviceCount)
                }
                else{
                    println("***did not match")
                }

            }

            // Both branches need the logged_in flag. A count of exactly 2 shows the warning unless
            // one of three SharedPrefUtils flags is set; 3 or more shows the lock dialog. For
            // example, devices modified today, today and yesterday give a count of 2 and bring the
            // warning.
            if (deviceCount == 2 && SharedPrefUtils.getBooleanData(App.ctx, getString(R.string.logged_in))) {

                if(!SharedPrefUtils.getBooleanData(App.ctx, "DO_NOT_SHOW_AGAIN") && !SharedPrefUtils.getBooleanData(App.ctx, "IS_LEARN_MORE_CLICKED") && !SharedPrefUtils.getBooleanData(App.ctx, "IS_NEW_DEVICE_ALERT_SHOWED")){

                    newDeviceAlert()
                }

            }
            else if (deviceCount >= 3 && SharedPrefUtils.getBooleanData(App.ctx, getString(R.string.logged_in))){
                //Account Locked

                accountLockedAlert()

            }
        }

        // A failure is only logged and the device count is left unchanged.
        override fun onFailure(exception: Exception?) {
            println("###failure in device handler")
            log { "failure in device handler" }
        }

    }

    fun getEmail(): String {
        return email
    }

    fun getDevicesHandler(): DevicesHandler {
        return devicesHandler
    }

    /**
     * Replaces the handler that later listAllDevices calls pass to Cognito.
     */
    fun setDevicesHandler(devicesHandler: DevicesHandler) {
        this.devicesHandler = devicesHandler
    }


    /**
     * Not cancelable, so neither back nor an outside tap closes it; one of its three buttons must
     * be pressed.
     */
    fun newDeviceAlert() {

        val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

        builder.setTitle("Device Warning")
        builder.setMessage("Your profile is being used on two (2) devices today. Adding a third (3) device will temporarily lock your profile.").setCancelable(false).setPositiveButton("OK", NewDeviceAlertDismiss)
            .setNegativeButton("Learn More", NewDeviceAlertLearnMore)
            .setNeutralButton("Don't Show Again", NewDeviceAlertDoNotShow)


        val dialog = builder.create()
        dialog.show()

    }

    /**
     * Both buttons sign out through logoutDEBUG and then clear the MapViewModel's data; Learn More
     * also opens an Intercom carousel first. logoutDEBUG may return early, but the data is still
     * cleared and the dialog dismissed.
     */
    fun accountLockedAlert() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

        builder.setTitle("Account Locked")
        builder.setMessage("Your profile is temporarily locked because it is being used on three(3) or more devices today").setCancelable(false).setPositiveButton("OK") { dialog, _ ->
                logoutDEBUG()
                // Inside this lambda this is still the activity, so the activity-scoped
                // MapViewModel is the one cleared.
                val mapViewModel : MapViewModel
                = ViewModelProvider(this).get(MapViewModel::class.java)
                mapViewModel.clearData()
                dialog.dismiss()
        }.setNegativeButton("Learn More") { dialog, _ ->

                Intercom.client().displayCarousel("15259351")

                logoutDEBUG()
            val mapViewModel : MapViewModel
                    = ViewModelProvider(this).get(MapViewModel::class.java)
            mapViewModel.clearData()
            dialog.dismiss()

        }

        val dialog = builder.create()
        dialog.show()

    }

    fun isKeyboardVisible(): Boolean {
        return this.keyboardVisible
    }

    /**
     * Binding here pairs with unbinding in onStop. BIND_AUTO_CREATE creates the service if it is
     * not running. kService stays null until kServiceConnection reports the connection.
     */
    override fun onStart() {
        super.onStart()

        // Bind to the location updates service.
        bindService(Intent(this, LocationUpdatesService::class.java), kServiceConnection,
            BIND_AUTO_CREATE)

        // The registration service starts only when Play services are available. Otherwise
        // checkPlayServices shows a resolution dialog or finishes the activity.
        if (checkPlayServices()) {
            // Start the registration service.
            val intent = Intent(this, RegistrationIntentService::class.java)
            startService(intent)
        }

        // Trial data is refreshed and the countdown alerts are checked on every start, not only at
        // creation.
        getTrialDate()

        checkalerts()
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point, the activity is at the top of the activity stack,
     * with user input going to it.
     *
     */

    internal object PdfViewerMessage : () -> String {
        /**
         * Supplies the log text only when onResume returns to the PDF screen.
         */
        override fun invoke() = "went to pdf viewer, navigating back to pdf" }
    /**
     * The receivers are registered on every resume and removed in onPause, so broadcasts sent
     * while paused go unanswered. Coming back from an outside PDF viewer jumps straight to
     * navigation_pdf and returns early. That skips the idle-timer reset, the bottom-nav refresh
     * and the magnetometer registration.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(App.ctx)
            .registerReceiver(navigateToMapReceiver, IntentFilter(
                    KEY_NAV_TO_MAP
            ))

        LocalBroadcastManager.getInstance(App.ctx)
            .registerReceiver(closeAppReceiver, IntentFilter(
                    KEY_CLOSE_APP
            ))

        LocalBroadcastManager.getInstance(App.ctx)
            .registerReceiver(showLicenseDialogReceiver, IntentFilter(
                    "show_upgrade_dialog"
            ))

        // Removes every notification this app has posted once it is in front.
        NotificationManagerCompat.from(App.ctx)
            .cancelAll()

        // This first use of binding binds it lazily to the existing root.
        print("###CH, nb ID: ${binding.navView.selectedItemId}")
        print("###CH, btnNavView is visible:\n ${navView?.isVisible}")

        // go back to PDF if user comes back from the viewer
        if(wentToViewerIntent){
            log(PdfViewerMessage)
            wentToViewerIntent = false
            navigateTo(R.navigation.mobile_navigation, R.id.navigation_pdf)
            return

        }
        wentToViewerIntent = false

        // The session idle timer is restarted first. Then the bottom view is picked up if needed,
        // and if Store.refreshProjectList was raised, the project list is rebuilt and the Projects
        // tab selected before the flag is cleared.
        uiScope.launch {

            // keep idle timer until it all ends
            DefaultAlertFragment.resetSessionTimerFromOutside()


            loadBottomNav()

            if (Store.refreshProjectList) {
                setProjectsMenuItems()
                // Setting selectedItemId runs the item-selected listener set up in
                // authenticatedNavigate, which loads projects_navigation.
                navView?.selectedItemId = R.id.navigation_projects
                Store.refreshProjectList = false
            }

        }

        // as long as it's been initialized
        if(mSensorMgr != null){
            mSensorMgr!!.registerListener(
                mMagnetoSensor,
                mSensorMgr!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL
            )
            print("###Custom Event regeistered normal mag")
        }
    }

    /**
     * Acts only during a trial that has started, has not expired and is still valid. The days left
     * before TrialLicense.endDate pick one of five thresholds, 14, 7, 3, 2 and 1, each with its
     * own flag, key1 to key5, in prefs. Each flag defaults to true and Dismiss writes false, so
     * each threshold's dialog appears until dismissed once. For example, with 7 days left and key2
     * unset, "7 Day(s) Remaining" appears; after Dismiss, later starts at 7 days show nothing.
     */
    private fun checkalerts() {

        if (!TrialLicense.hasTrialExpired() && TrialLicense.isTrialStarted() && TrialLicense.isTrialLicenseStillValid()) {

            // endDate is parsed from ISO 8601 text again for every comparison; malformed text
            // makes ISO8601Utils.parse throw.
            if (Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time) == fourteen) {

                val ifDialog14DaysLeftAppeared = prefs?.getBoolean("key1", true)
                if (ifDialog14DaysLeftAppeared == true) {

                    val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

                    builder.setTitle("${Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time)} \tDay(s) Remaining")
                    builder.setMessage("Trial will expire soon. Select UPGRADE button to get a license.").setCancelable(false).setNegativeButton("Dismiss") { dialog, _ ->

                        val editor = prefs!!.edit()
                        editor.putBoolean("key1", false) //value to store
                        editor.apply()
                        dialog.cancel()
                    }

                    val dialog = builder.create()
                    dialog.show()

                }

            }
            else if (Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time) == seven) {
                val ifDialog7DaysLeftAppeared = prefs?.getBoolean("key2", true)

                if (ifDialog7DaysLeftAppeared == true) {
                    val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

                    builder.setTitle("${Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time)} \tDay(s) Remaining")
                    builder.setMessage("Trial will expire soon. Select UPGRADE button to get a license.").setCancelable(false).setNegativeButton("Dismiss") { dialog, _ ->

                        val editor = prefs!!.edit()
                        editor.putBoolean("key2", false) //value to store
                        editor.apply()
                        dialog.cancel()

                    }

                    val dialog = builder.create()
                    dialog.show()

                }


            }
            else if (Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time) == three) {

                val ifDialog3DaysLeftAppeared = prefs?.getBoolean("key3", true)

                if (ifDialog3DaysLeftAppeared == true) {

                    val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

                    builder.setTitle("${Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time)} \tDay(s) Remaining")
                    builder.setMessage("Trial will expire soon. Select UPGRADE button to get a license.").setCancelable(false).setNegativeButton("Dismiss") { dialog, _ ->

                        val editor = prefs!!.edit()
                        editor.putBoolean("key3", false) //value to store
                        editor.apply()
                        dialog.cancel()

                    }

                    val dialog = builder.create()
                    dialog.show()
                }
            }
            else if (Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time) == two) {

                val ifDialog2DaysLeftAppeared = prefs?.getBoolean("key4", true)

                if (ifDialog2DaysLeftAppeared == true) {

                    val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

                    builder.setTitle("${Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time)} \tDay(s) Remaining")
                    builder.setMessage("Trial will expire soon. Select UPGRADE button to get a license.").setCancelable(false).setNegativeButton("Dismiss") { dialog, _ ->

                        val editor = prefs!!.edit()
                        editor.putBoolean("key4", false) //value to store
                        editor.apply()
                        dialog.cancel()

                    }

                    val dialog = builder.create()
                    dialog.show()

                }


            }
            else if (Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time) == one) {

                val ifDialog1DayLeftAppeared = prefs?.getBoolean("key5", true)

                if (ifDialog1DayLeftAppeared == true) {

                    val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialog)

                    builder.setTitle("${Helper.daysCountsWithoutCurrentDayAndEndDay(ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0)).time)} \tDay(s) Remaining")
                    builder.setMessage("Trial will expire soon. Select UPGRADE button to get a license.").setCancelable(false).setNegativeButton("Dismiss") { dialog, _ ->

                        val editor = prefs!!.edit()
                        editor.putBoolean("key5", false) //value to store
                        editor.apply()
                        dialog.cancel()

                    }

                    val dialog = builder.create()
                    dialog.show()
                }


            }
            else if(LICENSE_STATUS_ACTIVE == LICENSE_STATUS_ACTIVE){

                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.create().dismiss()

            }

        }

    }

    /**
     * Revokes the trial licence only when four things hold: the trial has started, it has not
     * expired, no licence was ever assigned, and isTrialLicenseStillValid reports false. Every
     * other case only logs.
     */
    private fun checkTrialLicenseStatus() {

        if (!TrialLicense.isTrialStarted()) {
            return //Don't do anything if the trial hasn't been started
        }

        if (!TrialLicense.hasTrialExpired() && TrialLicense.isTrialStarted()) {

            //determine if the trial has expired.
            if (!TrialLicense.hasTrialExpired()) {
                //user hasn't been given license
                if (!TrialLicense.isTrialLicenseAvailable()) {
                    //trial is still valid and no license was ever assigned to this user
                    if (TrialLicense.isTrialLicenseStillValid()) {
                        log { "Trial license still valid" }
                    } else {
                        //revoke the license if trial has expired

                        log { "Revoking trial license" }

                        // When the revocation succeeds, every project is disabled, Projects is
                        // opened and the expiry dialog is shown, in that order. A failure is
                        // reported through the error helper.
                        AWSClient.getInstance().revokeTrialLicense({
                            ProjectDao().disableAllProjects()
                            navToProjects()
                            showTrialLicenseExpiredDialog()
                        }, {
                            e { Exception("Error revoking trial license") }
                        })

                    }

                } else {
                    //the trial license has been assigned.
                    log { "User is licensed" }
                }
            } else {
                log { "Trial license not revoked" }
            }
        }
    }

    /**
     * If the profile has no trial date, the current time becomes trialDateInMillis and its text
     * from Helper.parseYearMonthDate is cached under trialDateFromDynamo. Otherwise the profile's
     * date is parsed into trialDateInMillis and cached as given. Both paths call
     * TrialLicense.startTrial, and checkTrialLicenseStatus follows only when licenseStatus is
     * "trial".
     */
    private fun getTrialDate() {

        AWSClient.getInstance().getLoggedInUserProfileAWS({ profile ->

            //get trial date from Dynamo, store it in a local variable and saved it in cache
            if (profile.trialDate == null || profile.trialDate!!.isBlank()) {

                //get todays date and save it
                val todaysDate = System.currentTimeMillis()

                trialDateInMillis = todaysDate

                val trialDateFromDynamo = Helper.parseYearMonthDate(todaysDate)

                println("@1234trialDateFromDynamo" + trialDateFromDynamo)

                //save the date in the cache
                SharedPrefUtils.saveData(App.ctx, "trialDateFromDynamo", trialDateFromDynamo)
                TrialLicense.startTrial()

                if (profile.licenseStatus == "trial") {
                    checkTrialLicenseStatus()
                }


            } else { // if not null, get the value

                // The format uses the device's default locale and time zone, so the parsed millis
                // fall at local midnight on that day. Text that does not match the pattern makes
                // parse throw ParseException.
                val df = SimpleDateFormat("yyyy-MM-dd")

                if (profile.trialDate != null && profile.trialDate!!.isNotEmpty()) {

                    val trialDateInMillis3 = df.parse(profile.trialDate).time

                    trialDateInMillis = trialDateInMillis3

                    SharedPrefUtils.saveData(App.ctx, "trialDateFromDynamo", profile.trialDate)
                    TrialLicense.startTrial()

                    if (profile.licenseStatus == "trial") {
                        checkTrialLicenseStatus()
                    }

                }

            }

        }, {
            e { Exception("Error retrieving user profile data") }
        })


    }

    /**
     * Built on the shared onstation_dialog layout and not cancelable. OK only closes it; Get
     * License closes it and opens the user licence code dialog.
     */
    private fun showTrialLicenseExpiredDialog() {
        val dialogLayout = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
            .apply {
                visibility = View.VISIBLE
                text = "Trial Period Expired"
            }
        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_message)
            .apply {
                text = "Get user license to continue using OnStation on licensed projects"
            }
        dialogLayout.findViewById<TextView>(R.id.positive_button)
            .apply {
                visibility = View.VISIBLE
                text = "OK"
                setOnClickListener {
                    dismissMostRecentDialog()
                }
            }
        dialogLayout.findViewById<TextView>(R.id.negative_button)
            .apply {
                visibility = View.VISIBLE
                text = "Get License"
                setOnClickListener {
                    dismissMostRecentDialog()
                    showCodeDialogWithCustomTitle("OnStation User License", optionCode = TrialLicense.OPTION_USER)
                }
            }
        kMostRecentDialog = AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setCancelable(false)
            .create()
            .apply {
                window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
                show()
                setDialog75PercentWidth(this)
            }
    }

    /**
     * When the user has gone to the outside PDF viewer, the magnetometer listener stays
     * registered. The matching early return in onResume then does not register it a second time.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(navigateToMapReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(closeAppReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(showLicenseDialogReceiver)
        if(!wentToViewerIntent) {
            if (mSensorMgr != null) {
                mSensorMgr!!.unregisterListener(mMagnetoSensor)
            }
        }
    }

    /**
     * Unbinds only when the connection has reported a service; unbinding happens before
     * super.onStop.
     */
    override fun onStop() {
        if (kBound) {
            unbindService(kServiceConnection)
        }
        super.onStop()
    }

    /**
     * Stops the home watcher and tears down the PubNub client before the activity is destroyed.
     */
    override fun onDestroy() {
        kWatcher?.stopWatch()
        pubNub?.unsubscribeAll()
        pubNub?.forceDestroy()
        super.onDestroy()
    }

    /**
     * Stores the licence flag on the projects view model once the profile arrives. This runs at
     * creation and whenever the Projects destination opens.
     */
    private fun checkIfUserIsLicensed() {
        AWSClient.getInstance().getLoggedInUserProfileAWS({
            projectsViewModel?.userIsLicensed = it.isUserLicensed()
        }, {
            e { Exception("check if user is licensed extension error") }
        })

    }

    /**
     * Keeps the organisation in the field and also under organizationName in SharedPrefUtils. A
     * failed fetch leaves both as they were.
     */
    private fun loadOrganizationName() {
        AWSClient.getInstance().getLoggedInUserProfileAWS({
            setOrganizationName(it.organization)
            println("@34567 " + getOrganizationName())
            SharedPrefUtils.saveData(
                App.ctx,
                "organizationName",
                getOrganizationName()
            )

        }, {
            e { Exception("exception in get #organizationNameNew") }
        })

    }

    //Checks to make sure the user has granted location permissions
    fun checkLocationPermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    fun checkCameraPermissions(): Boolean {
        val cameraPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        return cameraPermissions == PackageManager.PERMISSION_GRANTED
    }

    fun checkWriteStoragePermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    fun checkReadStoragePermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Collects whichever of read storage, write storage and fine location are missing. If either
     * storage permission wants a rationale, a snackbar asks first and then requests both storage
     * permissions under READ_WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE, whose result is only
     * logged; location is not requested on that path. Otherwise all missing permissions go in one
     * request.
     */
    fun requestAllNeededPermissions() {
        val readExternalPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionsNeededList = ArrayList<String>()
        if (!checkReadStoragePermissions()) {
            permissionsNeededList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!checkWriteStoragePermissions()) {
            permissionsNeededList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (!checkLocationPermissions()) {
            permissionsNeededList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (readExternalPermissionRationale) {

            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.activity_main_root),
                R.string.permission_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {
                    // Request permission
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE),
                        READ_WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE)
                }
                .show()
        } else {

            if (permissionsNeededList.isNotEmpty()) {
                // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                log { String.format("permission size: %s", permissionsNeededList.size) }
                // This mixed request shares REQUEST_PERMISSIONS_REQUEST_CODE with
                // requestLocationPermissions, so onRequestPermissionsResult handles its result as
                // a location request.
                ActivityCompat.requestPermissions(this, permissionsNeededList.toTypedArray(), REQUEST_PERMISSIONS_REQUEST_CODE)
            } else {
                log { "permission else" }
            }
        }
    }


    fun requestLocationPermissions() {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.ACCESS_FINE_LOCATION)

        // Both paths use REQUEST_PERMISSIONS_REQUEST_CODE, so a grant starts location updates
        // through kService in onRequestPermissionsResult.
        if (shouldProvideRationale) {

            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.activity_main_root),
                R.string.permission_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {
                    // Request permission
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_PERMISSIONS_REQUEST_CODE)
                }
                .show()
        } else {
            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * When a rationale is due, type picks the request code: CAMERA_CODE maps to
     * CAMERA_PERMISSIONS_REQUEST_CODE and VIDEO_CODE maps to VIDEO_PERMISSIONS_REQUEST_CODE.
     * Without a rationale the request uses CAMERA_PERMISSIONS_REQUEST_CODE.
     */
    fun requestCameraPermissions(type: Int) {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.CAMERA)
        if (shouldProvideRationale) {

            log { "Camera permission rationale for type $type" }

            if (type == ChatFragment.CAMERA_CODE) {

                Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.activity_main_root),
                    "Camera permission is needed for core functionality",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok) {
                        // Request permission
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSIONS_REQUEST_CODE)
                    }
                    .show()

            } else if (type == ChatFragment.VIDEO_CODE) {

                Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.activity_main_root),
                    "Camera permission is needed for core functionality",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok) {
                        // Request permission
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CAMERA),
                            VIDEO_PERMISSIONS_REQUEST_CODE)
                    }
                    .show()

            }
        } else {

            log { "Requesting camera permission" }

            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Handles results by request code. Location starts or explains, camera and video broadcast a
     * grant or explain, and storage is only logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                log { "User interaction was cancelled." }
            } else if (grantResults[maxOf(0, permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION))] == PackageManager.PERMISSION_GRANTED) {
                // The fine location result is found by its position. indexOf returns -1 when that
                // permission was not in the request, and maxOf clamps this to 0. For example,
                // permissions READ, WRITE, FINE with results denied, denied, granted read index 2,
                // which is granted, so updates start.
                kService?.requestLocationUpdates()
            } else {
                Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.activity_main_root),
                    R.string.permission_denied_explanation,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.settings) {
                        // Build intent that displays the App settings screen.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", "com.nordara.onstation", null)
                        intent.data = uri
                        // The app details screen opens in its own task, and the package URI points
                        // it at this app.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    .show()
            }
        } else if (requestCode == VIDEO_PERMISSIONS_REQUEST_CODE || requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
                log { "Camera permission result" }
            } else {
                log { "Video permission result" }
            }
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                log { "Permission results are empty" }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                log { "Camera permission granted" }
                // A video grant broadcasts allowedVideo and a camera grant broadcasts
                // allowedCamera. Whoever asked listens for its action.
                if (requestCode == VIDEO_PERMISSIONS_REQUEST_CODE) {
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(
                        Intent("allowedVideo"))
                } else {
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(
                        Intent("allowedCamera"))
                }
            } else {

                log { "Camera permission denied" }

                Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.activity_main_root),
                    "Enable camera usage in Settings.",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.settings) {
                        // Build intent that displays the App settings screen.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", "com.nordara.onstation", null)
                        intent.data = uri
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    .show()
            }
        } else if (requestCode == READ_WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE) {
            log { "Storage permission result" }
        }
    }

    // closes the app shortly after a close broadcast arrives
    private val closeAppReceiver = object : BroadcastReceiver() {
        // The 500 ms wait runs on uiScope. finishAndRemoveTask then ends the activity and removes
        // its task from recents.
        override fun onReceive(context: Context?, intent: Intent?) {
            print("---pk---closeappReceiver")
            uiScope.launch {
                delay(500)
                finishAndRemoveTask()
            }
        }
    }

    /**
     * Answers show_upgrade_dialog while the activity is resumed by opening the user licence code
     * dialog.
     */
    private val showLicenseDialogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showCodeDialogWithCustomTitle("OnStation User License", optionCode = TrialLicense.OPTION_USER)
        }
    }

    fun getNavView(): BottomNavigationView? {
        return navView
    }

    fun setNavView(navView: BottomNavigationView?) {
        this.navView = navView
    }

    /**
     * Hides the action bar, wires the tabs to the controller, and then chooses the first screen.
     */
    private fun authenticatedNavigate(navView: BottomNavigationView, navController: NavController) {

        supportActionBar?.hide()

        this.navView = navView

        navView.setupWithNavController(navController)

        // This listener replaces the one setupWithNavController installed. Each tab loads a whole
        // graph with setGraph, which starts that tab from its start destination. Returning true
        // keeps the tapped item selected, even for an unknown id that loads nothing.
        navView.setOnNavigationItemSelectedListener {

            val graph = when (it.itemId) {
                R.id.navigation_map -> R.navigation.map_navigation
                R.id.navigation_plans -> R.navigation.plans_navigation
                R.id.navigation_projects -> R.navigation.projects_navigation
                R.id.navigation_support -> R.navigation.support_navigation
                R.id.navigation_messages -> R.navigation.message_navigation
                else -> null
            }

            if (graph != null) {
                navController.setGraph(graph)

                // Returning to Plans while plansViewModel.wentToPdfViewer is set goes straight on
                // to the PDF viewer.
                if (graph == R.navigation.plans_navigation 
                    && plansViewModel?.wentToPdfViewer == true) {
                    log { "Returning to pdf viewer" }
                    navController.navigate(PlansFragmentDirections.actionPlansToPdfViewer())
                }
            }

            return@setOnNavigationItemSelectedListener true

        }

        // If enabled project exists, navigate to the map, otherwise, go to projects.
        if (ProjectRepository(ProjectDao()).getEnabledProject() != null) {
            // With an enabled project, a Flurry session starts through the projects view model and
            // the map route begins. Otherwise Projects opens after the splash delay.
            val projectsViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
            projectsViewModel.enableFlurrySession()
            goToMap()
        } else {
            goToProjectsWithDelay()
        }

    }

    private fun goToMap() {
        // Copied to a local because inside launch, this is the CoroutineScope rather than the
        // activity.
        val activity = this
        networkScope.launch {
            // The project's files are brought up to date and its licence is checked before the
            // map is shown.
            goToMap(activity, activity)
        }
    }

    /**
     * ProjectLicenseCallback calls this once the licence check lets the map open.
     */
    internal fun checkMapTabAndNavigate() {

        goToMessageFragment()
    }

    /**
     * With the IS_LOAD_MESSAGE_FRAGMENT extra set, Messages becomes the graph and menu item 1 is
     * checked, and the splash is hidden at once. In every other case, with or without extras, the
     * map graph is loaded and menu item 2 is checked, and the splash is not hidden here.
     */
    fun goToMessageFragment() {

        val b = intent.extras

        if (b != null) {
            val isLoadMessageFragment = b.getBoolean("IS_LOAD_MESSAGE_FRAGMENT", false)

            if (isLoadMessageFragment) {

                uiScope.launch {

                    // The Messages tab lists the flags the map loads, so the map opens first, as on
                    // any start, until its flags are loaded.
                    activityNavController?.setGraph(R.navigation.map_navigation)
                    // Polls every 100 ms until MapFragment.newFlags is non-null; for as long as it
                    // stays null, the coroutine keeps waiting.
                    while (MapFragment.newFlags == null) delay(100)
                    activityNavController?.setGraph(R.navigation.message_navigation)
                    val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
                    // Items are chosen by menu position, not by id, so reordering the menu changes
                    // which item is checked. Setting isChecked only marks the item and does not
                    // run the selected listener.
                    val menuItem = bnv?.menu?.getItem(1)
                    menuItem?.run {
                        isChecked = true
                    }

                }

                // Runs without waiting for the flag loop in the coroutine above.
                hideSplashScreen()

            } else {


                uiScope.launch {

                    activityNavController?.setGraph(R.navigation.map_navigation)
                    val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
                    val menuItem = bnv?.menu?.getItem(2)
                    menuItem?.run {
                        isChecked = true
                    }
                }

            }

        } else {

            uiScope.launch {

                activityNavController?.setGraph(R.navigation.map_navigation)
                val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
                val menuItem = bnv?.menu?.getItem(2)
                menuItem?.run {
                    isChecked = true
                }
            }


        }
    }

    /**
     * Hides the splash view that covers the main layout while the first screen is chosen.
     */
    fun hideSplashScreen() {

        findViewById<ConstraintLayout>(R.id.onstation_splash_screen)
            .visibility = View.GONE
    }

    /**
     * Waits SPLASH_SCREEN_DELAY_IN_MILLISECONDS, 1000 ms, on a new main-thread scope rather than
     * uiScope, and then opens Projects.
     */
    private fun goToProjectsWithDelay() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(SPLASH_SCREEN_DELAY_IN_MILLISECONDS)
            goToProjects()
        }
    }

    /**
     * Loads the projects graph, checks menu item 0 and hides the splash.
     */
    private fun goToProjects() {
        activityNavController?.setGraph(R.navigation.projects_navigation)

        val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
        val menuItem = bnv?.menu?.getItem(0)
        menuItem?.run {
            isChecked = true
        }

        hideSplashScreen()
    }

    /**
     * Shows the login graph with the action bar visible and the bottom bar gone. The flag is
     * cleared before the sign-out dialog opens, so the dialog appears once per raised flag.
     */
    private fun logout(navView: BottomNavigationView, navController: NavController) {
        supportActionBar?.show()
        navController.setGraph(R.navigation.login_navigation)
        navView.visibility = View.GONE

        tinyDB.getBoolean("IS_TRIAL_STARTED")

        // With the same owner, the provider returns the same LoginViewModel instance the field
        // already held.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        if (loginViewModel?.shouldShowSignOutDialog == true) {

            loginViewModel?.shouldShowSignOutDialog = false
            showDialogForOneTimeSignout()

        }

    }

    /**
     * Does nothing until onCreate has stored the controller and the bottom view. Unlike logout, it
     * also clears the logged_in flag and overwrites the cached user details, but it leaves
     * loginViewModel alone.
     */
    fun logoutDEBUG() {
        val navController = activityNavController ?: return
        val navView = activityNavView ?: return

        supportActionBar?.show()
        navController.setGraph(R.navigation.login_navigation)
        navView.visibility = View.GONE

        SharedPrefUtils.saveData(App.ctx, getString(R.string.logged_in), false)
        tinyDB.putString(stringRes(R.string.logged_in_user_details), "")

    }

    /**
     * Shows the one-time sign-in notice with a single OK button over a transparent window
     * background, and it is not cancelable.
     */
    private fun showDialogForOneTimeSignout() {
        val dialogLayout = layoutInflater.inflate(R.layout.onstation_dialog, null)

        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
            .apply {
                visibility = View.VISIBLE
            }

        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
            .apply {
                text = "One time sign in required for app update"
            }

        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_message)
            .apply {
                text = "See button below in case you forgot your password. If you have any other issues, contact support@mail.example."
            }

        dialogLayout.findViewById<TextView>(R.id.positive_button)
            .apply {
                visibility = View.VISIBLE
            }

        dialogLayout.findViewById<TextView>(R.id.positive_button)
            .apply {
                text = "OK"
            }

        val builder = AlertDialog.Builder(this).setCancelable(false).setView(dialogLayout)

        val dialog = builder
            .create()

        // The dialog is created before this listener is set, so the listener can dismiss that
        // exact instance.
        dialogLayout.findViewById<TextView>(R.id.positive_button)
            .setOnClickListener {
                dialog.dismiss()
            }


        kMostRecentDialog = dialog
        dialog.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
            setDialog75PercentWidth(this)
        }
    }

    override fun getAssets(): AssetManager = resources.assets

    override fun backPress() {

    }

    /**
     * Back is handled in four cases, in order. Unsaved settings ask for confirmation. Settings
     * with at least one project shows the bar and goes back. The licence info screen goes back and
     * then reopens Settings. Anything else broadcasts BACK_BUTTON_PRESSED and goes back.
     */
    override fun onBackPressed() {
        // Ask for confirmation if there are unsaved settings changes
        if (SettingsFragment.changesMade) {

            hideKeyboard(this)

            val dialogLayout = layoutInflater.inflate(R.layout.onstation_dialog, null)
            dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
                .apply {
                    text = "Unsaved Changes"
                }
            dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
                .apply {
                    visibility = View.VISIBLE
                }
            dialogLayout.findViewById<TextView>(R.id.onstation_dialog_message)
                .apply {
                    text = "You have unsaved changes. Are you sure you would like to go back?"
                }
            dialogLayout.findViewById<TextView>(R.id.positive_button)
                .apply {
                    visibility = View.VISIBLE
                    text = "Yes"
                    setOnClickListener {
                        dismissMostRecentDialog()
                        // Goes back only after the dialog closes. changesMade is cleared
                        // afterwards, so the next back press is not intercepted again.
                        super.onBackPressed()
                        SettingsFragment.changesMade = false
                    }
                }
            dialogLayout.findViewById<TextView>(R.id.negative_button)
                .apply {
                    text = "No"
                    setOnClickListener {
                        dismissMostRecentDialog()
                    }
                }
            // Unlike the other notices, this dialog keeps the default cancelable setting;
            // cancelling it gives the same result as No.
            kMostRecentDialog = AlertDialog.Builder(this)
                .setView(dialogLayout)
                .create()
                .apply {
                    window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
                    show()
                    setDialog75PercentWidth(this)
                }

        } else if (currentDestination == "Settings" && ProjectDao().checkIfAnyProjectsAdded()) {
            showNavView()
            super.onBackPressed()
        } else if (currentDestination == "OnStation License Info") {
            // The user goes back first, and after 400 ms, once the back navigation has settled,
            // navigation_settings returns to the tab's start screen.
            showNavView()
            super.onBackPressed()
            Handler().postDelayed({
                activityNavController?.navigate(R.id.navigation_settings)

            }, 400)

        } else {
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent(BACK_BUTTON_PRESSED))
            super.onBackPressed()
        }
    }

    /**
     * Title, subtitle and back-button requests from ParentActivityImpl callers are ignored here.
     * The destination listener sets the action bar text.
     */
    override fun setSubtitle(subtitle: String?) {

    }

    override fun setTitle(title: String?) {

    }

    override fun enableBackButton(enable: Boolean) {

    }

    internal fun dismissMostRecentDialog() {
        kMostRecentDialog?.dismiss()
    }

    override fun provideLayoutResourceId() = R.layout.activity_main

    /**
     * With permission missing, this only asks for it, and a later grant starts updates from
     * onRequestPermissionsResult. While kService is not yet bound, the call does nothing.
     */
    fun requestLocationUpdates() {
        if (!checkLocationPermissions()) {
            log { "Location permissions missing, requesting them" }
            requestLocationPermissions()
        } else {
            log { "Requesting location updates" }
            kService?.requestLocationUpdates()
        }
    }

    fun removeLocationUpdates() {
        kService?.removeLocationUpdates()
    }

    /**
     * Casts the binder to the service's LocalBinder to reach the service object directly.
     */
    private val kServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            kService = binder.service
            kBound = true
        }

        // The system calls this only when the service is lost unexpectedly, not on unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            kService = null
            kBound = false
        }
    }

    /**
     * Loads the map graph and checks menu item 1. bnv is used without a null check, so this relies
     * on the main layout being present.
     */
    private val navigateToMapReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activityNavController?.setGraph(R.navigation.map_navigation)
            val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
            val menuItem = bnv.menu.getItem(1)
            menuItem.isChecked = true
        }
    }

    /**
     * Does the same as goToProjects, except that the splash is left as it is.
     */
    private fun navToProjects() {
        activityNavController?.setGraph(R.navigation.projects_navigation)
        val bnv = findViewById<BottomNavigationView>(R.id.nav_view)
        val menuItem = bnv.menu.getItem(0)
        menuItem.isChecked = true
    }

    fun showNavView() {
        findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            View.VISIBLE
    }

    fun hideNavView() {
        findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            View.GONE
    }

    /**
     * Throws NullPointerException until initializePubNub has run in onCreate.
     */
    override fun getPubNub() = pubNub!!

    /**
     * Width in pixels of the default display. The percentage helpers truncate: on a 1080 px
     * screen, 75% gives 810, 50% gives 540 and 90% gives 972.
     */
    fun getScreenWidth(): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun get75PercentScreenWidthPx(): Int {
        return (getScreenWidth() * 0.75f).toInt()
    }

    fun get50PercentScreenWidthPx(): Int {
        return (getScreenWidth() * 0.5f).toInt()
    }

    fun get90PercentScreenWidthPx(): Int {
        return (getScreenWidth() * 0.9f).toInt()
    }

    /**
     * Copies the window's current attributes so that only width and gravity change. A null dialog
     * is ignored, but window!! throws if the dialog has no window.
     */
    fun setDialog75PercentWidth(dialog: AlertDialog?) {
        dialog?.let {
            val width: Int = get75PercentScreenWidthPx()
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(it.window!!.attributes)
            layoutParams.width = width
            it.window?.attributes = layoutParams
            it.window?.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Same as setDialog75PercentWidth, at 90% of the screen width.
     */
    fun setDialog90PercentWidth(dialog: AlertDialog?) {
        dialog?.let {
            val width: Int = get90PercentScreenWidthPx()
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(it.window!!.attributes)
            layoutParams.width = width
            it.window?.attributes = layoutParams
            it.window?.setGravity(Gravity.CENTER)
        }
    }

    fun setDialog50PercentWidth(dialog: AlertDialog?) {
        dialog?.let {
            val width: Int = get50PercentScreenWidthPx()
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(it.window!!.attributes)
            layoutParams.width = width
            it.window?.attributes = layoutParams
            it.window?.setGravity(Gravity.CENTER)
        }
    }

    override fun addFragment(fragment: Fragment) {
        super.addFragment(fragment)
    }

    /**
     * Uses the vertical-button variant of onstation_dialog. OK closes the dialog first and then
     * runs the callback. When a view id is not found, the ?. skips that part.
     */
    fun alertCodeHasBeenSent(changeToNewPasswordLayout: () -> Unit) {
        val dialogLayout = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogLayout.findViewById<TextView>(R.id.first_vertical_button)
            ?.apply {
                visibility = View.VISIBLE
                text = "OK"
                setOnClickListener {
                    dismissMostRecentDialog()
                    changeToNewPasswordLayout()
                }
            }
        dialogLayout.findViewById<TextView>(R.id.onstation_dialog_message)
            ?.apply {
                text = "A verification code has been sent to your email."
            }
        kMostRecentDialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(dialogLayout)
            .create()
            .apply {
                window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
                show()
                setDialog75PercentWidth(this)
            }
    }

    /**
     * Returns true only for SUCCESS. A resolvable error shows Google's resolution dialog, an
     * unresolvable one finishes the activity, and both return false, so the registration service
     * is not started.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                    PLAY_SERVICES_RESOLUTION_REQUEST)
                    .show()
            } else {
                finish()
            }
            return false
        }
        return true
    }



    /**
     * Called when a user cancels a Notice Dialog.
     *
     * User can cancel the Notice Dialog by pressing "Cancel" or pressing the back button on the device.
     *
     * This function called when onDialogPositiveClick() or onDialogNegativeClick() aren't called.
     *
     */
    override fun onDialogCancel(dialog: DialogFragment) {
        log { "dialog cancel" }
    }

    /**
     * Called when a user clicks the 'Negative' button on a Notice Dialog.
     *
     * The dialog being handled will always be one of the following:
     *
     *  1. A Done or Upgrading Dialog for updating to pro
     *  2. A Dialog for editing user email
     *  3. A revoke license dialog for revoking a enterprise user license
     *
     * For the upgrading dialog, subscription management is opened; otherwise nothing is done.
     *
     * @param dialog The dialog with the negative button that the user clicked.
     */
    override fun onDialogNegativeClick(dialog: DialogFragment) {
        log { "user clicked negative button" }
        if (dialog.tag == "upgrading") {
            callManageSubscriptions(activity)
        }
    }

    /**
     * Called when a user clicks the 'Positive' button on a Notice Dialog.
     *
     * The dialog being handled will always be one of the following:
     *
     *  1. A Done or Upgrading Dialog for upgrading to pro
     *  2. A Dialog for editing user email
     *  3. A revoke license dialog for revoking a enterprise user license
     *
     * For the revoke dialog, the user is told that the license was revoked.
     *
     * @param dialog The dialog with the positive button that the user clicked.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        log { "user clicked positive button" }
        // if revoking license, confirm it to the user
        if (dialog.tag == "revoke") {
            val revokedMessage = "This email has been successfully revoked from the enterprise plan. This device will now perform as a Pro individual user"
            toaster(revokedMessage, Toast.LENGTH_LONG)
        }
    }

    /**
     * Stores the new configuration in the companion, where config reads it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        confige = newConfig
    }

    /**
     * A tag counts as local only when its entry exists and local is 1. Unknown tags give false
     * here and null from getCorrectedFilePath.
     */
    override fun isTagLocal(cloudinaryTag: String): Boolean =
        projectTagModelHashMap[cloudinaryTag]?.local == 1

    override fun getCorrectedFilePath(cloudinaryTag: String): String? =
        projectTagModelHashMap[cloudinaryTag]?.getCorrectedFilePathString()

    /**
     * Set when the user leaves for an outside PDF viewer, so onResume returns to the viewer.
     */
    var wentToViewerIntent = false

    /**
     * Cloudinary tag to local file entry. Only tags with an entry can be looked up.
     */
    val projectTagModelHashMap = HashMap<String, ProjectTagModel>()

    /**
     * Binds to the root view that is already inflated instead of inflating a new one, on first
     * access.
     */
    private val binding by lazy { ActivityMainBinding.bind(findViewById(R.id.activity_main_root)) }

    /**
     * Top activity of this app's first task; null when there is no ActivityManager or no task.
     */
    private val topActivity: ComponentName?
        get() = (getSystemService(ACTIVITY_SERVICE) as? ActivityManager)?.appTasks?.firstOrNull()?.taskInfo?.topActivity

    /**
     * setGraph puts the graph's start destination on the stack, and destination is then navigated
     * to on top of it. Without a controller, both calls are skipped.
     */
    fun navigateTo(@NavigationRes graph: Int, @IdRes destination: Int) {
        activityNavController?.setGraph(graph)
        activityNavController?.navigate(destination)
    }

    /**
     * Picks up the bottom navigation view from the layout when it is not held yet.
     */
    private fun loadBottomNav() {
        if (navView == null) {
            navView = findViewById(R.id.nav_view)
        }
    }

    /**
     * Asks the projects screen to rebuild its list of projects.
     */
    override fun setProjectsMenuItems() {
        LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("refresh_projects"))
    }

    /**
     * Opens the store's subscription management page for this app.
     */
    private fun callManageSubscriptions(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}")))
    }

    private fun toaster(text: String, duration: Int) {
        Toast.makeText(this, text, duration).show()
    }

    /**
     * Shows a new licence code dialog of the given type with the title in place of the dialog's
     * own heading. The dialog is kept in licenseCodeDialog.
     */
    fun showCodeDialogWithCustomTitle(title: String, optionCode: Int) {
        licenseCodeDialog = CodeDialog(this, optionCode).apply {
            show()
            findViewById<TextView>(R.id.enter_code_text)?.text = title
        }
    }

    /**
     * The project row was fetched: the licence gate decides between the map and a blocked map.
     */
    internal suspend fun projectLoadedSuspend(project: ProjectAWS) {
        // Passes this activity and uiScope to the licence callback through GoToMapLetLambda; the
        // callback reaches the activity back through that wrapper.
        ProjectLicenseCallback(GoToMapLetLambda(uiScope, this)).invoke(project)
    }

    /**
     * The project row could not be fetched: the user is told and taken to Projects.
     */
    internal suspend fun projectFailureSuspend() {
        toastError("Unable to load project")
        goToProjects()
    }

    /**
     * Process-wide values and helpers shared by every instance of the activity and by other
     * screens.
     */
    companion object {
        var trialDateInMillis: Long? = null

        const val KEY_NAV_TO_MAP = "nav_to_map"
        const val KEY_CLOSE_APP = "close_app"
        const val KEYBOARD_HIDDEN = "keyboard_hidden"
        const val KEYBOARD_SHOWN = "keyboard_shown"
        const val TAG = "MainActivity"
        /**
         * onRequestPermissionsResult tells results apart by 34, 35, 36 and 39.
         */
        const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        const val CAMERA_PERMISSIONS_REQUEST_CODE = 35
        const val VIDEO_PERMISSIONS_REQUEST_CODE = 36
        const val WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 38
        const val READ_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 37
        /**
         * Delay before Projects opens when no enabled project exists.
         */
        const val SPLASH_SCREEN_DELAY_IN_MILLISECONDS: Long = 1000L
        const val READ_WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 39
        const val BACK_BUTTON_PRESSED = "back_button_pressed"
        const val LICENSE_STATUS_ACTIVE = "active"
        /**
         * Day thresholds for checkalerts. They are Longs because Kotlin's == needs them to match
         * the type of Helper's day count.
         */
        const val one = 1L
        const val two = 2L
        const val three =3L
        const val seven = 7L
        const val fourteen =14L
        const val default ="N/A"


        /**
         * Only acts while an activity is resumed, because closeAppReceiver is registered only
         * then; the app then closes about 500 ms later.
         */
        fun closeApp() {
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent(KEY_CLOSE_APP))
        }

        fun hideKeyboard(activity: Activity) {
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view = activity.currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun forceHideKeyboard(activity: Activity) {
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)

        }

        fun hideKeyboardFrom(ctx: Context, view: View) {
            val imm = ctx.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Focus goes to the field first, so the keyboard toggled on targets it.
         */
        fun showKeyboardForEditText(editText: EditText, ctx: Context) {
            editText.requestFocus()
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }

        /**
         * Clears the field's focus and hides the keyboard using the field's own window token.
         */
        fun hideKeyboardFromEditText(editText: EditText, ctx: Context) {
            editText.clearFocus()
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }



        var blurrRadius = 400f // should be around 300-400: more = more blur.
        lateinit var TS_FORMAT: SimpleDateFormat
        lateinit var cv: Context
        var appPaused = false
        var appStarted = false
        private var confige: Configuration? = null
        var networkAvailable = false
        lateinit var perms: Array<String>
        var startApp: Long = 0L
        var startAppCognito: Long = 0L
        var startApi: Long = 0L

        /**
         * Read from App.ctx on every access.
         */
        val ctx: Context
            get() = App.ctx

        /**
         * Throws NullPointerException until onConfigurationChanged has stored a configuration.
         */
        val config: Configuration
            get() = confige!!
    }


    /**
     * A project that is not licensed opens the map straight away. For a licensed project the
     * user's profile is fetched, and only a licensed user goes on to the map. An unlicensed user
     * has every project disabled and Projects asked to refresh, and both the bottom bar and the
     * splash are hidden. A failed profile fetch shows an error on the UI scope.
     */
    internal class ProjectLicenseCallback(private val outer: GoToMapLetLambda): (ProjectAWS) -> Unit  {

        override fun invoke(project: ProjectAWS) {
            val me = outer
            val scope = me.scope
            if (project.isLicensedProject()) {
                AWSClient.getInstance().getLoggedInUserProfileAWS({ profile ->
                    if (profile.isUserLicensed()) {
                        me.outer.activity.checkMapTabAndNavigate()
                    } else {
                        ProjectDao().disableAllProjects()
                        LocalBroadcastManager.getInstance(App.ctx)
                            .sendBroadcast(Intent("refresh_projects"))

                        me.outer.activity.hideNavView()
                        me.outer.activity.hideSplashScreen()
                    }
                }, {
                    me.outer.activity.uiScope.launch { toastError("Unable to check user license status") }
                })
            } else {
                me.outer.activity.checkMapTabAndNavigate()
            }
        }
    }
}
