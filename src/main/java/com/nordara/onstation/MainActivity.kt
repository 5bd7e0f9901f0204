package com.nordara.onstation

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.network.AWSClient
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), NoticeDialogFragment.NoticeDialogListener, CloudinaryInterface, NavigationBarView.OnItemSelectedListener {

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
        // The safe cast leaves am null if the service isn't an ActivityManager, and the forEach
        // below is then skipped.
        val am = appContext.getSystemService(ACTIVITY_SERVICE) as? ActivityManager

        val currentActivity = topActivity.toString()
        val launcherActivity = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
            ?.component
            .toString()

        // Both sides are string forms, so a missing launch intent or component compares as the
        // text "null". Every app task is moved to the front, not just the current one.
        if (currentActivity != launcherActivity) {
            am?.appTasks?.forEach { task ->
                task.moveToFront()
            }
        }
    }

    var permsRequestCode = 200
    lateinit var splashMessage: String
    /**
     * Satisfies an interface's activity property with this activity itself.
     */
    override val activity = this
    lateinit var perms: Array<String>


    private var currentProjectPresent = false
    private var isSuspend = false

    private lateinit var idleTimeHandler: Handler
    private var canSetupCognito = true
    lateinit var ad: androidx.appcompat.app.AlertDialog
    private lateinit var navView: BottomNavigationView
    lateinit var loginFragNavCtrl: NavController
    lateinit var appBarConfiguration: AppBarConfiguration
    var mSensorMgr: SensorManager? = null
    private var mMagnetoSensor: MagnetoSensor? = null
    private var permissionsHandler: PermissionsHandler? = null

    // closes the app shortly after a close broadcast arrives
    private val closeAppReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            print("---pk---closeappReceiver")
            uiScope.launch {
                // The 500 ms pause runs before finishing. finishAndRemoveTask also drops the task
                // from the recents list.
                delay(500)
                finishAndRemoveTask()
            }
        }
    }

    companion object {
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

        val ctx: Context
            get() = App.ctx

        val config: Configuration
            get() = confige!!
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point, the activity is at the top of the activity stack,
     * with user input going to it.
     *
     */

    internal object PdfViewerMessage : () -> String {
        override fun invoke() = "went to pdf viewer, navigating back to pdf" }
    override fun onResume() {
        super.onResume()

        print("###CH, nb ID: ${binding.navView.selectedItemId}")
        print("###CH, btnNavView is visible:\n ${navView.isVisible}")

        // go back to PDF if user comes back from the viewer
        if(wentToViewerIntent){
            log(PdfViewerMessage)
            wentToViewerIntent = false
            navigateTo(R.navigation.mobile_navigation, R.id.navigation_pdf)
            return

        }
        wentToViewerIntent = false

        uiScope.launch {

            // keep idle timer until it all ends
            DefaultAlertFragment.resetSessionTimerFromOutside()


            loadBottomNav()

            if (Store.refreshProjectList) {
                (this@MainActivity as HasNavigator).setProjectsMenuItems()
                // Setting selectedItemId runs the item-selected listener, just as a tap would.
                navView.selectedItemId = R.id.navigation_projects
                // Cleared only after the menu is rebuilt, so the next resume won't rebuild and
                // reselect again.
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
     * Called when another activity is taking focus.
     *
     * Stops listening to the magnetic sensor unless the user went to the viewer.
     *
     */
    override fun onPause() {
        super.onPause()
        // Going to the viewer keeps the magnetometer listener alive. onResume's viewer branch
        // returns before registering, so the two sides stay paired.
        if(!wentToViewerIntent) {
            if (mSensorMgr != null) {
                mSensorMgr!!.unregisterListener(mMagnetoSensor)
            }
        }
    }


    /**
     * Called when a user cancels a Notice Dialog.
     *
     * User can cancel the Notice Dialog by pressing "Cancel" or pressing the back button on the device.
     *
     * This function called when onDialogPositiveClick() or onDialogNegativeClick() aren't called.
     *
     */
    override fun onDialogCancel(dialog: DialogInterface) {
        log("dialog cancel")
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
    override fun onDialogNegativeClick(dialog: DialogInterface) {
        log("user clicked negative button")
        // The match is on the exact tag text, so a dialog with any other tag does nothing here.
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
    override fun onDialogPositiveClick(dialog: DialogInterface) {
        log("user clicked positive button")
        // if revoking license, confirm it to the user
        if (dialog.tag == "revoke") {
            val revokedMessage = "This email has been successfully revoked from the enterprise plan. This device will now perform as a Pro individual user"
            toaster(revokedMessage, Toast.LENGTH_LONG)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        confige = newConfig
    }

    /**
     * An unknown tag gives false, since null never equals 1.
     */
    override fun isTagLocal(cloudinaryTag: String): Boolean =
        projectTagModelHashMap[cloudinaryTag]?.local == 1

    /**
     * Returns null when the tag has no entry in the map.
     */
    override fun getCorrectedFilePath(cloudinaryTag: String): String? =
        projectTagModelHashMap[cloudinaryTag]?.getCorrectedFilePathString()

    internal class ProjectLicenseCallback(private val outer: GoToMapLetLambda): (ProjectAWS) -> Unit  {

        override fun invoke(project: ProjectAWS) {
            val me = outer
            val scope = me.scope
            // Unlicensed projects go straight to the map check with no profile lookup.
            if (project.isLicensedProject()) {
                AWSClient.getInstance().getLoggedInUserProfileAWS({ profile ->
                    if (profile.isUserLicensed()) {
                        me.outer.activity.checkMapTabAndNavigate()
                    } else {
                        // A licensed project with an unlicensed user disables every stored
                        // project. It then tells listeners to reload and hides the nav bar and the
                        // splash screen.
                        ProjectDao().disableAllProjects()
                        LocalBroadcastManager.getInstance(App.ctx)
                            .sendBroadcast(Intent("refresh_projects"))

                        me.outer.activity.hideNavView()
                        me.outer.activity.hideSplashScreen()
                    }
                }, {
                    // On lookup failure the user only gets a toast. There is no navigation and the
                    // splash screen stays.
                    me.outer.activity.uiScope.launch { toastError("Unable to check user license status") }
                })
            } else {
                me.outer.activity.checkMapTabAndNavigate()
            }
        }
    }
}
