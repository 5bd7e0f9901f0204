/*
 * Shows the user's added projects as a list and runs the dialogs that add, activate, remove and
 * invite to them, along with account actions in a side drawer and a tour-video download. Project
 * and licence state live in an activity-scoped ProjectsViewModel, and refreshAddedProjectsList
 * rebuilds MyProjectsAdapter from it each time and decides whether the list, the tour entry and
 * the bottom navigation show. Tapping a row fetches that project through AWSClient, handing the
 * adapter to ProjectClickHandler and ProjectFetchFailure. Activation ends in enableProject, which
 * clears map, message and plan data before enableProjectBlock runs on an IO coroutine. The latest
 * popup is kept in kMostRecentDialog so that dismissDialog can close it, and local-broadcast
 * receivers registered in onResume and removed in onPause let other screens trigger code entry,
 * download cancellation, licence dialogs and list refreshes.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.TextViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.github.lzyzsd.circleprogress.DonutProgress
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.inflate
import com.nordara.onstation.isUserLicensed
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.runDebug
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.ui.DownloadDialog
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.ui.map.MapViewModel
import com.nordara.onstation.ui.map.MessagesFragment
import com.nordara.onstation.ui.plans.PlansViewModel
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.views.OnStationCompoundButton

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import io.intercom.android.sdk.Intercom

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Projects tab, where the user can add, update, and switch between projects.
 */
class ProjectsFragment : DialogFragment() {

    /**
     * Key-value store read for the logged-in user's email and for the flag that skips the
     * change-project question. It is built from the application context, so it can be read before
     * the fragment is attached.
     */
    internal var tinyDb = TinyDB(App.ctx)
    /**
     * Shared with the host activity through ViewModelProvider(requireActivity()), so project and
     * licence state outlive this fragment. It is assigned in onCreateView, and every later
     * callback reads it, so nothing may touch it before then.
     */
    internal lateinit var projectsViewModel: ProjectsViewModel
    /**
     * Replaced on each refreshAddedProjectsList call and null until the first one. That is why
     * callers use safe calls; the delete confirmation instead relies on it having been set.
     */
    internal var kAdapter: MyProjectsAdapter? = null
    private var activateProjectAlertDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * The one dialog that dismissDialog closes. Each new popup stored here overwrites the last, so
     * only the most recent one can be closed through it.
     */
    internal var kMostRecentDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Set in onViewCreated. Other helpers in this class call findNavController directly instead of
     * reading this field.
     */
    internal lateinit var activityNavController: NavController

    // Scope for work on the main thread
    internal val uiScope = CoroutineScope(Dispatchers.Main)
    // Scope for IO work
    private val networkScope = CoroutineScope(Dispatchers.IO)
    // Dispatcher in charge of performing IO operations
    internal val networkDispatcher = Dispatchers.IO
    // Dispatcher for CPU-intensive work off the main thread
    internal val defaultDispatcher = Dispatchers.Default

    /**
     * TOUR_VIDEO_DOWNLOAD_ID_UNSET marks that no tour transfer id is held.
     * DONT_SHOW_CHANGE_PROJECT_ALERT_KEY names the stored boolean that lets
     * showConfirmEnableProjectDialog skip its question.
     */
    companion object {
        val TAG: String = "ProjectsFragment"
        private const val TOUR_VIDEO_DOWNLOAD_ID_UNSET = -1
        var organizationName: String? = null
        const val DONT_SHOW_CHANGE_PROJECT_ALERT_KEY = "dont_show_change_project_alert_key"

    }

    /**
     * Holds the id S3Utils passed to the start callback, so cancelReceiver can cancel that exact
     * transfer. It goes back to the unset marker once cancelled.
     */
    internal var tourVideoDownloadId = TOUR_VIDEO_DOWNLOAD_ID_UNSET
    /**
     * While true, MyProjectsAdapter.onClick returns before any checking, fetching or enabling, so
     * project rows ignore taps.
     */
    private var enableInviteMode = false
    internal var downloadingTourVideoDialog: DownloadDialog? = null
    /**
     * The project-code dialog is reopened from the No button in askUserToDownloadProject, and the
     * licence-code dialog from the upgrade entry. Both are created in onViewCreated from
     * requireActivity.
     */
    internal var projectCodeDialog: CodeDialog? = null
    internal var licenseCodeDialog: CodeDialog? = null
    private lateinit var downloadProjectDialogBuilder: androidx.appcompat.app.AlertDialog.Builder

    /**
     * setStyle only takes effect before the dialog is created, so the title-less dialog theme is
     * applied here, ahead of any view or dialog creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_projects, container, false)

        // Fetched here rather than in onViewCreated because refreshAddedProjectsList, which
        // onViewCreated calls, already needs it.
        projectsViewModel =
            ViewModelProvider(requireActivity()).get(ProjectsViewModel::class.java)

        // Navigation starts hidden. refreshAddedProjectsList shows it again only once some project
        // is enabled and the fragment is attached.
        hideBottomNavBar()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host's navigation controller; each tab swaps its graph.
        activityNavController = findNavController()
        // The null check covers a fragment that is not attached. The up arrow is turned off
        // because this tab is a top-level screen.
        val activity = activity as MainActivity?
        if (activity != null) {
            activity.hideNavView()
            val actionBar = activity.actionBar
            actionBar?.setDisplayHomeAsUpEnabled(false)
        }

        val goToTestFragment = requireView().findViewById<Button>(R.id.go_to_test_fragment)
        goToTestFragment.setOnClickListener { findNavController().navigate(R.id.fragment_test) }

        val versionNumberText = requireView().findViewById<TextView>(R.id.version_number)
        versionNumberText.text = "Version 2.3.1"

        // The settings button and the drawer's own cancel button open and close the same drawer
        // panel inside the tab's DrawerLayout, each looking both views up again on every tap.
        val settingsImageView = requireView().findViewById<OnStationCompoundButton>(R.id.settings)
        settingsImageView.setOnClickListener {
            requireView().findViewById<DrawerLayout>(R.id.projects_tab_drawerlayout).openDrawer(requireView().findViewById<ConstraintLayout>(R.id.projects_tab_drawer))
        }

        val cancelTabDrawerImageView = requireView().findViewById<OnStationCompoundButton>(R.id.cancel_tab_drawer)
        cancelTabDrawerImageView.setOnClickListener {
            requireView().findViewById<DrawerLayout>(R.id.projects_tab_drawerlayout).closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.projects_tab_drawer))
        }

        // An empty stored email is shown as N/A in the drawer, both in the email field and in the
        // value the user-details listener reads.
        var loggedInUserName = tinyDb.getString(getString(R.string.logged_in_user))

        if (loggedInUserName.isEmpty())
            loggedInUserName = "N/A"

        // The listener receives a lambda rather than the string, so it reads loggedInUserName at
        // tap time.
        val editUserDetailsTextView = requireView().findViewById<TextView>(R.id.edit_user_details)
        // Settings is opened with the user's Cognito attributes under "details".
        editUserDetailsTextView.setOnClickListener(UserDetailsClickListener(this) { loggedInUserName })

        val licenseStatusTextView = requireView().findViewById<TextView>(R.id.license_status)
        // The licence screen gets the profile and licence fields in its bundle.
        licenseStatusTextView.setOnClickListener(UserProfileClickListener(this))


        runDebug {
        }



        // Sign-out calls logoutDEBUG on the host and clears the shared MapViewModel, so the next
        // session starts without this user's map data. Both steps are skipped if the fragment has
        // no activity.
        val signOutTextView = requireView().findViewById<TextView>(R.id.sign_out)
        signOutTextView.setOnClickListener {
            val activity = this@ProjectsFragment.activity
            if (activity != null) {
                val mainActivity = activity as MainActivity?
                mainActivity?.logoutDEBUG()
                val mapViewModel = ViewModelProvider(activity).get(MapViewModel::class.java)
                mapViewModel.clearData()
            }
        }

        val userEmailTextView = requireView().findViewById<TextView>(R.id.user_email)
        // Uniform auto-size shrinks the text so a long email address fits within the view's bounds
        // instead of being clipped.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            userEmailTextView,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )

        userEmailTextView.text = loggedInUserName

        projectCodeDialog = CodeDialog(requireActivity(), CodeDialog.PROJECT_CODE)
        licenseCodeDialog = CodeDialog(requireActivity(), CodeDialog.SUBSCRIPTION)

        val simpleMessageDialogContents =
            layoutInflater.inflate(R.layout.onstation_simple_dialog, null)
        val titleTextView = simpleMessageDialogContents.findViewById<TextView>(R.id.onstation_simple_dialog_title)
        titleTextView.text = "Downloading tour video..."
        titleTextView.visibility = View.VISIBLE
        val progressBar = simpleMessageDialogContents.findViewById<ProgressBar>(R.id.onstation_simple_dialog_progressbar)
        progressBar.visibility = View.VISIBLE

        val addNewProjectTextView = requireView().findViewById<TextView>(R.id.add_new_project)
        addNewProjectTextView.setOnClickListener {
            showChooseEnteringCodeDialog()
        }

        // Adjust-nothing on the host window keeps the keyboard from resizing the tab behind the
        // licence dialog.
        val upgradeLicenseTextView = requireView().findViewById<TextView>(R.id.upgrade)
        upgradeLicenseTextView.setOnClickListener {
            val currentActivity = this@ProjectsFragment.activity
            currentActivity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
            licenseCodeDialog?.show()
            // Clearing both focus flags after show lets the dialog window take keyboard input, and
            // STATE_VISIBLE then asks for the keyboard to open along with it.
            licenseCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            licenseCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            licenseCodeDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        // Created once up front, so the S3 callbacks and cancelReceiver update and dismiss the
        // same instance.
        downloadingTourVideoDialog = DownloadDialog(requireActivity())

        val tourOnStationTextView = requireView().findViewById<TextView>(R.id.tour_onstation)
        tourOnStationTextView.setOnClickListener {

            // The dialog shows before the transfer starts. downloadingTourVideo on the view model
            // stays true until the error, completion or cancel callback sets it back to false.
            downloadingTourVideoDialog?.show()

            projectsViewModel.downloadingTourVideo = true

            // The callbacks are, in order, start, progress, error, completion and cancellation.
            // Each of the last four sends its state as a local broadcast so other listeners can
            // follow the transfer. Progress is multiplied by 100 and truncated for the donut, so
            // 0.427 shows as 42.
            S3Utils.downloadFile(
                requireActivity(),
                S3Utils.BucketInfo(
                    "android.bucket.example",
                    "tourVideos",
                    App.ctx.cacheDir.path,
                    "onstation_commercial.m4v"
                ),
                { downloadId, filename ->
                    tourVideoDownloadId = downloadId
                    // The id is stored before the started broadcast goes out, so a cancel request
                    // that follows it finds the transfer to stop.
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("started"))
                },
                { progress ->
                    downloadingTourVideoDialog?.findViewById<DonutProgress>(
                        R.id.donut_progress
                    )?.setProgress((progress * 100.0).toInt())

                },
                { error ->
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("error"))
                    // The running flag is cleared before the error is classified, so every failure
                    // branch leaves it false.
                    projectsViewModel.downloadingTourVideo = false

                    // Only the service-exception branch dismisses the download dialog. The
                    // client-exception and other branches show a toast and leave the dialog open.
                    when (error) {
                        is AmazonServiceException -> {
                            error.printStackTrace()
                            toast("Failed to download tour video from S3: $error")
                            downloadingTourVideoDialog?.dismiss()
                        }
                        is AmazonClientException -> {
                            error.printStackTrace()
                            toast("Client failed to connect to S3: $error")
                        }
                        else -> {
                            toast("Error occured while trying to complete download: $error")
                        }
                    }
                },
                {
                    // On completion the new-user flag is cleared and the app navigates to
                    // fragment_play, after the dialog has been dismissed.
                    toast("Download completed successfully")
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("complete"))
                    downloadingTourVideoDialog?.dismiss()
                    projectsViewModel.downloadingTourVideo = false
                    projectsViewModel.isNewUser = false
                    findNavController().navigate(R.id.fragment_play)
                },
                {
                    // A cancel reported by S3Utils gets the same cleanup as completion apart from
                    // the navigation and the new-user flag.
                    toast("Download Cancelled")
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("cancelled"))
                    downloadingTourVideoDialog?.dismiss()
                    projectsViewModel.downloadingTourVideo = false

                }

            )
        }

        // A plain vertical list. Its adapter is attached by refreshAddedProjectsList, which is
        // called right after.
        requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@ProjectsFragment.context)
        }

        // Picks the first-run layout (tour entry) or the returning-user layout (project list) and
        // builds the adapter.
        refreshAddedProjectsList()

        downloadProjectDialogBuilder = AlertDialog.Builder(requireActivity())

        // Swiping either way does not delete at once. onSwiped asks for confirmation, and the
        // project is deleted only from the Yes button.
        val swipeHandler = object : SwipeToDeleteCallback() {
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                // Ask for confirmation instead of removing the project right away
                val position: Int = holder.adapterPosition
                removeItem(position)
            }

            // Builds a confirmation dialog from the shared dialog layout. ItemTouchHelper leaves
            // the swiped row pushed aside, so every way out of this dialog rebuilds the list and
            // the row is drawn back in place.
            fun removeItem(position: Int) {
                val builder = AlertDialog.Builder(requireContext())
                val onstationDialog = layoutInflater.inflate(R.layout.onstation_dialog, null)

                onstationDialog.findViewById<TextView>(R.id.onstation_dialog_title).visibility =
                    View.VISIBLE
                onstationDialog.findViewById<TextView>(R.id.onstation_dialog_title).text =
                    "Remove Project"
                onstationDialog.findViewById<TextView>(R.id.onstation_dialog_message).visibility =
                    View.VISIBLE
                onstationDialog.findViewById<TextView>(R.id.onstation_dialog_message).text =
                    "Are you sure you want to remove this project from your \"My Projects\" list?"


                onstationDialog.findViewById<TextView>(R.id.negative_button).visibility =
                    View.VISIBLE
                onstationDialog.findViewById<TextView>(R.id.negative_button).text = "No"


                onstationDialog.findViewById<TextView>(R.id.positive_button).visibility =
                    View.VISIBLE
                onstationDialog.findViewById<TextView>(R.id.positive_button).text = "Yes"

                builder.setView(onstationDialog)
                val mAlertDialog = builder.create()
                // This listener runs on every close, including back press, an outside tap and
                // after either button. A dialog left without an answer still restores the swiped
                // row.
                mAlertDialog.setOnDismissListener {
                    kAdapter?.restoreItem(position)
                    // The swipe removed no item from the adapter, so a new list draws the row again.
                    refreshAddedProjectsList()
                }
                // No restores and refreshes right away. The dismiss listener then repeats the same
                // two steps.
                onstationDialog.findViewById<TextView>(R.id.negative_button).setOnClickListener {
                    mAlertDialog?.dismiss()
                    kAdapter?.restoreItem(position)
                    refreshAddedProjectsList()
                }

                onstationDialog.findViewById<TextView>(R.id.positive_button).setOnClickListener {
                    // The project at the swiped adapter position is deleted by its full name.
                    projectsViewModel.deleteProject(kAdapter!!.list[position].fullName)
                    // refreshAddedProjectsList then installs a new adapter built from the projects
                    // left after the delete, replacing the one just notified.
                    kAdapter?.notifyDataSetChanged()
                    refreshAddedProjectsList()
                    mAlertDialog?.dismiss()
                }

                // Semi-transparent backdrop used by every dialog in this class, set on the window
                // after create and before show.
                mAlertDialog?.window?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            App.ctx,
                            R.color.black_with_transparency
                        )
                    )
                )
                // Shown before its width is set, the same order every dialog here follows when
                // calling setDialog75PercentWidth.
                mAlertDialog?.show()

                val activity = this@ProjectsFragment.activity as MainActivity?
                activity?.setDialog75PercentWidth(mAlertDialog!!)

            }

        }
        // Attaching the helper turns on the swipe gestures for the projects list. The callback
        // reaches the adapter only through this fragment's fields.
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview))

    }



    /**
     * Does nothing while userIsLicensed is still null, which is the state before
     * checkIfUserIsLicensed has answered. Launching on uiScope keeps the button update on the main
     * thread, whichever thread calls this.
     */
    internal fun showUpgradeLicenseButtonIfApplicable() {
        projectsViewModel.userIsLicensed?.let {
            uiScope.launch {
                updateUpgradeButtonVisibility(it)
            }
        }
    }

    /**
     * Check if the user is licensed or not.
     */
    internal fun checkIfUserIsLicensed() {
            // On success the licence type falls back to an empty string when the profile has none,
            // and the licensed flag comes from the profile's isUserLicensed.
            // UpgradeButtonProfileCheck is passed as the second callback.
            AWSClient.instance.getLoggedInUserProfileAWS({ profile: UserProfileAWS ->
                projectsViewModel.userLicenseType = profile.licenseStatus ?: ""
                projectsViewModel.userIsLicensed = profile.isUserLicensed()
                showUpgradeLicenseButtonIfApplicable()
            }, UpgradeButtonProfileCheck)
    }


    /**
     * Hides the bottom navigation bar.
     */
    internal fun hideBottomNavBar() {
        val activity = activity as MainActivity?
        activity?.hideNavView()
    }



    /**
     * Tells the user to tap on a project in order to enable it so they can use the bottom nav bar.
     */
    internal fun tellUserToEnableAProject() {
        // Built fresh on every call from the shared dialog layout. Only the title, message and OK
        // button are turned visible.
        val contents = layoutInflater.inflate(R.layout.onstation_dialog, null)

        contents.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.onstation_dialog_title).text = "Activate Project"
        contents.findViewById<TextView>(R.id.onstation_dialog_message).text =
            "Select a project from \"My Projects\" or add a new project to continue using OnStation"
        contents.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.positive_button).text = "OK"
        // Clearing the field after dismiss means activateProjectAlertDialog refers to a dialog
        // only while that dialog is on screen.
        contents.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            activateProjectAlertDialog?.dismiss()
            activateProjectAlertDialog = null
        }
        activateProjectAlertDialog = AlertDialog.Builder(requireActivity())
            .setView(contents)
            .create()
        activateProjectAlertDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    App.ctx,
                    R.color.black_with_transparency
                )
            )
        )
        activateProjectAlertDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(activateProjectAlertDialog)
    }


    /**
     * The bundle may be null. Navigation passes it through as the destination's arguments.
     */
    internal fun goToLicenseStatusFragment(bundle: Bundle?) {
        findNavController().navigate(R.id.fragment_license_status, bundle)
    }

    /**
     * Shows an Intercom carousel, records a Trial Started analytics event, then runs callback. The
     * event is recorded only when both the current project name and the stored organization name
     * are non-blank, while callback runs in every case.
     */
    internal fun showTrialLicenseDialog(callback: () -> Unit) {
        Intercom.client().displayCarousel("15262266")
        // This local TinyDB shadows the field, and the organization name is read from shared
        // preferences, not from the companion's organizationName.
        val tinyDb = TinyDB(App.ctx)
        val userEmail = tinyDb.getString(getString(R.string.logged_in_user))
        val projectName = tinyDb.getString(stringRes(R.string.current_project_name))
        val organizationName = SharedPrefUtils.getStringData(activity, "organizationName")
        if (projectName != null && projectName.isNotBlank()) {
            if (organizationName != null && organizationName.isNotBlank()) {
                AnalyticsEvent.builder()
                    .name("Trial Started")
                    .addProperty("Project Name", projectName)
                    .addProperty("Company", organizationName)
                    .addProperty("User Email", userEmail)
                    .build()
                    .let {
                        // Logged before and after recordEvent, so a missing event can be traced to
                        // the call itself.
                        log { "Amplify Sending Trial Started Event: $it" }
                        Amplify.Analytics.recordEvent(it)
                        log { "Amplify Event sent: $it" }
                    }
            }
        }

        callback()
    }

    /**
     * Asks the user if they would like to download the project identified by the projectCode.
     * else, give them an option to input the access code on the project that they wish to download.
     * After the user inputs the access code for a project, they can enable that project one by one and add them
     * to the "My Projects" recycler view.
     */
    internal fun askUserToDownloadProject(projectCode: Int, usingTrialLicense: Boolean) {
        // The project is looked up locally by its code, and its full name titles the question.
        val newProject = projectsViewModel.getProjectByCode(projectCode)
        val contents = layoutInflater.inflate(R.layout.onstation_dialog, null)

        contents.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.onstation_dialog_title).text = newProject?.fullName.toString()
        contents.findViewById<TextView>(R.id.onstation_dialog_message).text =
            "Would you like to download this project to OnStation?"
        contents.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.positive_button).text = "Yes"

        // Yes either hands over to the trial flow or adds, activates and enables the project
        // directly. The trial path returns early so none of the direct steps run for it.
        contents.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            // On a trial licence the trial is offered and assigned before the files download.
            if (usingTrialLicense) {
                DownloadProjectClickListener(this, true, newProject).onClick(it)
                return@setOnClickListener
            }

            // The project is first added to My Projects and then marked as the active one, and the
            // refresh right after shows both changes.
            projectsViewModel.addProject(newProject!!)

            projectsViewModel.activateProject(newProject)

            // Call a refresh to update the recycler view
            refreshAddedProjectsList()

            // Closes this question dialog, which is stored in kMostRecentDialog further down.
            dismissDialog()


            hideBottomNavBar()

            // Both branches end in enableProject with navigation to the map. For a project with
            // files uploaded elsewhere, a notice comes first and enableProject waits for its Got
            // it button.
            when {
                newProject.hasBeenUploadedByUser -> {
                    // The user uploaded files to this project elsewhere, so ask them to re-upload them here
                    val reuploadNoticeContents =
                        layoutInflater.inflate(R.layout.onstation_dialog, null)

                    reuploadNoticeContents.findViewById<TextView>(R.id.onstation_dialog_title).visibility =
                        View.VISIBLE
                    reuploadNoticeContents.findViewById<TextView>(R.id.onstation_dialog_title).text =
                        newProject.fullName.toString()
                    reuploadNoticeContents.findViewById<TextView>(R.id.onstation_dialog_message).text =
                        "Your project was successfully activated for use.\n\nIt appears you have uploaded files to this project on another device. Please re-upload the files to this device."
                    reuploadNoticeContents.findViewById<TextView>(R.id.first_vertical_button).visibility =
                        View.VISIBLE
                    reuploadNoticeContents.findViewById<TextView>(R.id.first_vertical_button).text =
                        "Got it!"

                    reuploadNoticeContents.findViewById<TextView>(R.id.first_vertical_button)
                        .setOnClickListener {
                            activateProjectAlertDialog?.dismiss()
                            activateProjectAlertDialog = null

                            enableProject(newProject.code, true)
                        }

                    // Posted 100 ms later on the main looper, so the notice is shown after the
                    // dismissal above has been handled. It uses activateProjectAlertDialog,
                    // leaving kMostRecentDialog for other popups.
                    Handler(Looper.getMainLooper()).postDelayed({
                        activateProjectAlertDialog = AlertDialog.Builder(requireActivity())
                            .setView(reuploadNoticeContents)
                            .create()
                        activateProjectAlertDialog?.window?.setBackgroundDrawable(
                            ColorDrawable(
                                ContextCompat.getColor(
                                    App.ctx,
                                    R.color.black_with_transparency
                                )
                            )
                        )
                        activateProjectAlertDialog?.show()
                        val activity = activity as MainActivity?
                        activity?.setDialog75PercentWidth(activateProjectAlertDialog)
                    }, 100)
                }
                else -> {
                    enableProject(newProject.code, true)
                }
            }
        }


        contents.findViewById<TextView>(R.id.negative_button).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.negative_button).text = "No"

        // No sends the user back to manual code entry. The project-code dialog is reset, shown and
        // focused, the keyboard is forced open, and then this question closes.
        contents.findViewById<TextView>(R.id.negative_button).setOnClickListener {

            projectCodeDialog?.resetViews()

            projectCodeDialog?.show()

            projectCodeDialog?.codeField?.performClick()
            projectCodeDialog?.codeField?.requestFocus()

            projectCodeDialog?.codeField?.let {field ->
                val inputMethodManager = App.ctx.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                // SHOW_FORCED opens the keyboard even though focus was given to the field
                // programmatically rather than by a tap.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }

            dismissDialog()
        }

        // Stored as the most recent dialog so that dismissDialog, called from both buttons, can
        // close it.
        kMostRecentDialog = AlertDialog.Builder(requireActivity())
            .setView(contents)
            .create()
        kMostRecentDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    App.ctx,
                    R.color.black_with_transparency
                )
            )
        )
        kMostRecentDialog?.show()

        (activity as MainActivity).setDialog75PercentWidth(kMostRecentDialog)
    }

    /**
     * Confirms that the project was added and activated. The single vertical button is the only
     * action shown, and NavigateToMapOnNewlyEnabledProjectListener receives this fragment to carry
     * out the navigation.
     */
    internal fun askToNavigateToMapOnNewlyEnabledProject(projectsName: String) {
        val contents = layoutInflater.inflate(R.layout.onstation_dialog, null)

        contents.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.GONE
        contents.findViewById<TextView>(R.id.onstation_dialog_message).text =
            "$projectsName has been added to \"My Projects\" and activated for use.\n"


        contents.findViewById<TextView>(R.id.positive_button).visibility = View.GONE
        contents.findViewById<TextView>(R.id.negative_button).visibility = View.GONE
        contents.findViewById<TextView>(R.id.first_vertical_button).visibility = View.VISIBLE
        contents.findViewById<TextView>(R.id.first_vertical_button).text = "Go To Project!"

        contents.findViewById<TextView>(R.id.first_vertical_button).setOnClickListener(NavigateToMapOnNewlyEnabledProjectListener(this))

        // Kept in kMostRecentDialog, where dismissDialog can close it later.
        kMostRecentDialog = AlertDialog.Builder(requireActivity())
            .setView(contents)
            .create()

        kMostRecentDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    App.ctx,
                    R.color.black_with_transparency
                )
            )
        )
        kMostRecentDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(kMostRecentDialog)
    }

    /**
     * Adapter for the recycler view which will contain the different projects that the user has.
     */
    inner class MyProjectsAdapter(val list: List<Project>) :
         RecyclerView.Adapter<MyProjectsAdapter.ProjectShortNameViewHolder>(), View.OnClickListener {

        /**
         * Gives helpers that receive the adapter, such as ProjectClickHandler, a way to reach the
         * fragment.
         */
        val fragment get() = this@ProjectsFragment

        /**
         * The row that removeItem last took out, so restoreItem can put it back. Only one is
         * remembered, and restoreItem does nothing until removeItem has run.
         */
        private var lastItem: Project? = null

        /**
         * Reorders the caller's list in place, so that list must really be an ArrayList. The
         * current project comes first and the rest follow sorted by SortedProjectsComparator.
         * Example: [B, A, C] with A current becomes [A, B, C] if the comparator puts B before C.
         * With none current, the whole list is just sorted.
         */
        init {
            val list = list as ArrayList<Project>
            var enabled: Project? = null
            val enabledList = ArrayList<Project>()
            for (project in list) {
                if (project.currentProject) {
                    enabledList.add(project)
                    enabled = project
                }
            }
            if (enabled != null) {
                list.remove(enabled)
            }
            enabledList.addAll(list.sortedWith(SortedProjectsComparator))
            list.clear()
            list.addAll(enabledList)
        }

        /**
         * The cast is needed because list is exposed as a read-only List. notifyDataSetChanged
         * redraws every row rather than animating a single removal.
         */
        fun removeItem(position: Int) {
            lastItem = list[position]
            (list as ArrayList).removeAt(position)
            notifyDataSetChanged()
        }

        /**
         * Reinserts at the same position, which must lie within 0..size or add throws.
         */
        fun restoreItem(position: Int) {
            if (lastItem != null) {
                (list as ArrayList).add(position, lastItem!!)
                notifyDataSetChanged()
            }

        }

        /**
         * Each row uses recyclerview_item_project, and the holder sets its background once when
         * created.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                ProjectShortNameViewHolder {
            val view = parent.inflate(R.layout.recyclerview_item_project, false)
            return ProjectShortNameViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * The project code goes into the row's tag because the shared onClick reads it back from
         * the tapped view. setTag must run before setInviteMode, which casts the tag to Int.
         */
        override fun onBindViewHolder(holder: ProjectShortNameViewHolder, position: Int) {
            val item = list[position]
            holder.setText(item.fullName)
            holder.setTag(item.code)
            holder.setOnClickListener(this)
            holder.setEnabled(item.currentProject)
            holder.setInviteMode()
        }

        /**
         * Routes a tap by the code stored in the view's tag. The already-active project gets a
         * notice whose OK leads into enableProject, and any other project is fetched remotely.
         */
        override fun onClick(v: View?) {
            val projectCode = v?.tag

            if (enableInviteMode) {
                return
            }

            //First check if this project is already enabled or not
            val enabledProject = projectsViewModel.getEnabledProject()

            if (enabledProject != null) {
                // Tags come from onBindViewHolder, which always stores an Int code, so the cast
                // holds for rows built by this adapter.
                if (enabledProject.code == projectCode as Int) {
                    // Display on a popup to tell the user this project is already enabled.
                    val dialogContents = layoutInflater.inflate(R.layout.onstation_dialog, null)

                    dialogContents.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.GONE
                    dialogContents.findViewById<TextView>(R.id.onstation_dialog_message).text =
                        "${enabledProject.fullName} is already activated for use."

                    dialogContents.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
                    dialogContents.findViewById<TextView>(R.id.positive_button).text = "OK"

                    dialogContents.findViewById<TextView>(R.id.positive_button).setOnClickListener {
                        // On click go to their specific map on the feed.
                        dismissDialog()
                        // enableProject runs again even for the active project, clearing its map
                        // data and navigating to its map.
                        enableProject(projectCode, true)
                    }

                    val activity = activity
                    kMostRecentDialog = AlertDialog.Builder(activity!!)
                        .setView(dialogContents)
                        .create()
                    kMostRecentDialog?.window?.setBackgroundDrawable(
                        ColorDrawable(
                            ContextCompat.getColor(
                                App.ctx,
                                R.color.black_with_transparency
                            )
                        )
                    )
                    kMostRecentDialog?.show()

                    val mainActivity = activity as MainActivity
                    mainActivity.setDialog75PercentWidth(kMostRecentDialog)

                    return
                }
            }

            if (projectCode != null) {
                // Any other project is fetched from AWS first. ProjectClickHandler and
                // ProjectFetchFailure receive this adapter so they can continue the flow.
                AWSClient.instance.getProject(projectCode as Int, ProjectClickHandler(projectCode, this), ProjectFetchFailure(this))
            }
        }

        /**
         * Once the stored flag is true the question is skipped and the project enabled at once.
         * The second button saves that flag before enabling, so it applies from the next call on.
         */
        internal fun showConfirmEnableProjectDialog(projectCode: Int) {

            if (tinyDb.getBoolean(DONT_SHOW_CHANGE_PROJECT_ALERT_KEY)) {
                enableProject(projectCode, true)
            } else {
                val newProject = projectsViewModel.getProjectByCode(projectCode)

                val enableContents = layoutInflater.inflate(R.layout.onstation_dialog, null)

                enableContents.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.GONE
                enableContents.findViewById<TextView>(R.id.onstation_dialog_message).text =
                    "Are you sure you want to make ${newProject?.fullName} your active project?"


                enableContents.findViewById<TextView>(R.id.first_vertical_button).visibility =
                    View.VISIBLE
                enableContents.findViewById<TextView>(R.id.first_vertical_button).text = "Yes"
                enableContents.findViewById<TextView>(R.id.first_vertical_button)
                    .setOnClickListener {
                        dismissDialog()
                        enableProject(projectCode, true)
                    }

                enableContents.findViewById<TextView>(R.id.second_vertical_button).visibility =
                    View.VISIBLE
                enableContents.findViewById<TextView>(R.id.second_vertical_button).text =
                    "Yes and don't show this alert again"
                enableContents.findViewById<TextView>(R.id.second_vertical_button).textAlignment =
                    View.TEXT_ALIGNMENT_TEXT_END
                enableContents.findViewById<TextView>(R.id.second_vertical_button)
                    .setOnClickListener {
                        tinyDb.putBoolean(DONT_SHOW_CHANGE_PROJECT_ALERT_KEY, true)
                        dismissDialog()
                        enableProject(projectCode, true)
                    }

                enableContents.findViewById<TextView>(R.id.third_vertical_button).visibility =
                    View.VISIBLE
                enableContents.findViewById<TextView>(R.id.third_vertical_button).text = "No"
                enableContents.findViewById<TextView>(R.id.third_vertical_button)
                    .setOnClickListener {
                        dismissDialog()
                    }

                val activity = activity
                kMostRecentDialog = AlertDialog.Builder(activity!!)
                    .setView(enableContents)
                    .create()
                kMostRecentDialog?.window?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            App.ctx,
                            R.color.black_with_transparency
                        )
                    )
                )
                kMostRecentDialog?.show()
                val mainActivity = activity as MainActivity
                mainActivity.setDialog75PercentWidth(kMostRecentDialog)
            }

        }

        /**
         * Wraps one project row. Its setters are called from onBindViewHolder in a fixed order,
         * because setInviteMode reads the tag set earlier.
         */
        inner class ProjectShortNameViewHolder(val view: View) :
            RecyclerView.ViewHolder(view) {

            val adapter get() = this@MyProjectsAdapter

            init {

                // The gray touch-reaction background is applied once per holder, not on each bind.
                view.background = ActivityCompat.getDrawable(
                    App.ctx,
                    R.drawable.background_gray_touch_reaction_with_alpha
                )
            }

            fun setText(shortName: String) {
                view.findViewById<TextView>(R.id.project_code).text = shortName
            }

            fun setTag(code: Int) {
                view.tag = code
            }

            fun setOnClickListener(listener: View.OnClickListener) {
                view.setOnClickListener(listener)
            }

            /**
             * The active project's name is drawn in green and every other name in white. Both
             * cases are set explicitly, so recycled rows never keep the previous colour.
             */
            fun setEnabled(enabled: Boolean) {
                if (enabled)
                    view.findViewById<TextView>(R.id.project_code)
                        .setTextColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))
                else
                    view.findViewById<TextView>(R.id.project_code)
                        .setTextColor(ContextCompat.getColor(App.ctx, R.color.white))
            }


            /**
             * Clears the name's right-hand constraint and indents it 50 so the invite label fits
             * beside it. setMargins takes raw pixels, not dp. It runs again on every bind.
             */
            fun setInviteMode() {
                val inviteTextView = view.findViewById<TextView>(R.id.invite)
                val textView = view.findViewById<TextView>(R.id.project_code)
                val set = ConstraintSet()
                val layout =
                    view.findViewById<ConstraintLayout>(R.id.my_projects_recyclerview_item_view_root)
                set.clone(layout)
                set.clear(R.id.project_code, ConstraintSet.RIGHT)
                set.applyTo(layout)
                val params = textView.layoutParams as ConstraintLayout.LayoutParams

                params.setMargins(50, 0, 0, 0)
                textView.layoutParams = params
                val projectCode = view.tag as Int
                inviteTextView.visibility = View.VISIBLE

                // The invite label opens the invite layout in a dialog held as kMostRecentDialog.
                inviteTextView.setOnClickListener {
                    val contents = layoutInflater.inflate(R.layout.onstation_invite_dialog, null)

                    kMostRecentDialog = AlertDialog.Builder(requireActivity())
                        .setView(contents)
                        .create()
                    kMostRecentDialog?.window?.setBackgroundDrawable(
                        ColorDrawable(
                            ContextCompat.getColor(
                                App.ctx,
                                R.color.black_with_transparency
                            )
                        )
                    )
                    kMostRecentDialog?.show()

                    val activity = activity
                    val mainActivity = activity as MainActivity?
                    mainActivity?.setDialog75PercentWidth(kMostRecentDialog)
                }


            }


        }


    }

    /**
     * Swipe callback that draws a red background with a delete icon behind the swiped item.
     */
    abstract class SwipeToDeleteCallback : ItemTouchHelper.Callback() {
        /**
         * kClearPaint uses CLEAR mode, so drawing with it erases pixels. It wipes the strip when a
         * swipe is cancelled.
         */
        private val kClearPaint = Paint()
        private val kBackground = ColorDrawable()
        private val deleteDrawable: Drawable? =
            ContextCompat.getDrawable(App.ctx, R.drawable.ic_delete_24px_2)
        private var backgroundColor: Int
        private var intrinsicHeight: Int
        private var intrinsicWidth: Int

        init {
            kClearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            // Red backdrop colour, parsed once per callback instance.
            backgroundColor = Color.parseColor("#b80f0a")
            // A missing icon leaves both sizes at 0, and the later icon calls are skipped by their
            // null checks.
            intrinsicHeight = deleteDrawable?.intrinsicHeight ?: 0
            intrinsicWidth = deleteDrawable?.intrinsicWidth ?: 0
        }

        /**
         * No drag directions and swipes toward both start and end, so rows can be swiped away but
         * never reordered.
         */
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            return makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            val itemHeight = itemView.height
            // A cancelled swipe has no offset and no finger down. Its area is erased and redrawn
            // without the red strip, and the method returns early.
            val isCanceled = dX == 0f && !isCurrentlyActive

            if (isCanceled) {
                clearCanvas(
                    c,
                    itemView.right + dX,
                    itemView.top.toFloat(),
                    itemView.right.toFloat(),
                    itemView.bottom.toFloat()
                )
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }

            kBackground.color = backgroundColor
            // The background spans from the item's shifted right edge to its original right edge,
            // which is the strip uncovered when swiping toward the start. With right = 1080 and dX
            // = -200 it covers x 880..1080. Toward the end (dX > 0) the strip is at the left edge.
            kBackground.setBounds(
                if (dX > 0) itemView.left else itemView.right + dX.toInt(),
                itemView.top,
                if (dX > 0) itemView.left + dX.toInt() else itemView.right,
                itemView.bottom
            )
            kBackground.draw(c)

            // Center the delete icon vertically and keep the same margin from the uncovered edge
            val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
            // Worked example: a height of 120 with a 24 icon gives a top inset and side margin of
            // 48. With right = 1080, a swipe toward the start places the icon at x 1008..1032.
            val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
            val deleteIconLeft = if (dX > 0) itemView.left + deleteIconMargin else itemView.right - deleteIconMargin - intrinsicWidth
            val deleteIconRight = if (dX > 0) deleteIconLeft + intrinsicWidth else itemView.right - deleteIconMargin
            val deleteIconBottom = deleteIconTop + intrinsicHeight

            deleteDrawable?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
            deleteDrawable?.draw(c)

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        private fun clearCanvas(c: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
            c.drawRect(left, top, right, bottom, kClearPaint)
        }

        /**
         * Returning false rejects every move. Dragging is already disabled in getMovementFlags.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return false
        }
    }

    /**
     * The list shows only when projects exist and at least one has been added. Otherwise the tour
     * entry replaces it and the invite group turns invisible while keeping its space. requireView
     * means this may only run while the view exists.
     */
    internal fun refreshAddedProjectsList() {
        if (projectsViewModel.getAllProjects().isNotEmpty() && projectsViewModel.checkIfAnyProjectsAdded()) {
            // Visibility is changed only when the list is hidden, so a list that is already
            // visible is left as it is.
            if (requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview)?.visibility == View.GONE) {
                requireView().findViewById<TextView>(R.id.my_projects_text)?.visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview)?.visibility =
                    View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.tour_onstation)?.visibility = View.GONE
            requireView().findViewById<Group>(R.id.invite_group)?.visibility = View.VISIBLE

            // The bottom nav shows only while some project is enabled and the fragment has an
            // activity.
            if (projectsViewModel.getEnabledProject() == null) {
                hideNavView()
            } else {
                // A detached fragment falls back to hideNavView, which then has no activity to act
                // on either.
                activity?.let { (it as MainActivity).showNavView() } ?: hideNavView()
            }

            val list = projectsViewModel.getAddedProjects()
            // A new adapter on each refresh. Its init reorders the list from getAddedProjects in
            // place.
            kAdapter = MyProjectsAdapter(list)
            requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview)?.adapter =
                kAdapter
        } else {
            hideNavView()
            requireView().findViewById<TextView>(R.id.tour_onstation)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.my_projects_recyclerview)?.visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.my_projects_text)?.visibility = View.GONE
            requireView().findViewById<Group>(R.id.invite_group)?.visibility = View.INVISIBLE
        }


    }

    /**
     * Hides the bottom navigation bar if the fragment is attached to an activity.
     */
    private fun hideNavView() {
        val activity = activity as MainActivity?
        activity?.hideNavView()
    }


    /**
     * Clears the shared map flags, messages, map data and plan data before switching, so nothing
     * from the previous project stays visible. The project is read from a freshly built
     * ProjectRepository, and a detached fragment or an unknown code ends the call without any
     * effect.
     */
    internal fun enableProject(projectCode: Int, navToMap: Boolean) {
        MapFragment.newFlags?.clear()
        MessagesFragment.messageModel?.clear()
        val activity = activity
        if (activity !== null) {
            val mapViewModel = ViewModelProvider(activity).get(MapViewModel::class.java)
            mapViewModel.clearData()
            val plansViewModel = ViewModelProvider(activity).get(PlansViewModel::class.java)
            plansViewModel.clearData()
            val projectRepository = ProjectRepository(ProjectDao())
            val project = projectRepository.getProjectById(projectCode)
            if (project != null) {
                // A new IO scope not tied to this fragment's lifecycle, so enableProjectBlock
                // keeps running even if the fragment is destroyed meanwhile.
                CoroutineScope(Dispatchers.IO).launch {
                    enableProjectBlock(
                        project,
                        activity,
                        this@ProjectsFragment,
                        projectCode,
                        navToMap
                    )
                }
            }
        }
    }

    /**
     * The licence is rechecked every time the tab starts. The direct call right after applies the
     * last known state immediately, before the lookup answers.
     */
    override fun onStart() {
        super.onStart()

        checkIfUserIsLicensed()
        showUpgradeLicenseButtonIfApplicable()
    }

    /**
     * Receivers are registered only between onResume and onPause. LocalBroadcastManager does not
     * queue, so broadcasts sent while the tab is paused are not seen here.
     */
    override fun onResume() {
        super.onResume()

        val broadcastManager = LocalBroadcastManager.getInstance(App.ctx)
        broadcastManager.registerReceiver(codeReceiver, IntentFilter("code"))
        broadcastManager.registerReceiver(cancelReceiver, IntentFilter("cancel_download"))
        broadcastManager.registerReceiver(addedLicenseReceiver, IntentFilter("saveUserProfile"))
        broadcastManager.registerReceiver(licenseStatusInfoReceiver, IntentFilter("whats_this"))
        broadcastManager.registerReceiver(showLicenseDialogReceiver, IntentFilter("show_upgrade_dialog"))
        broadcastManager.registerReceiver(refreshMyProjectsReceiver, IntentFilter("refresh_projects"))

    }

    override fun onPause() {
        super.onPause()

        // Unregisters exactly the six receivers added in onResume, so each pause and resume pair
        // leaves none registered twice.
        val broadcastManager = LocalBroadcastManager.getInstance(App.ctx)
        broadcastManager.unregisterReceiver(codeReceiver)
        broadcastManager.unregisterReceiver(cancelReceiver)
        broadcastManager.unregisterReceiver(addedLicenseReceiver)
        broadcastManager.unregisterReceiver(licenseStatusInfoReceiver)
        broadcastManager.unregisterReceiver(showLicenseDialogReceiver)
        broadcastManager.unregisterReceiver(refreshMyProjectsReceiver)
    }

    /**
     * Property initializers run when the fragment is constructed, so all receivers exist before
     * onResume first registers them.
     */
    private val addedLicenseReceiver = AddedLicenseReceiver(this)

    private val licenseStatusInfoReceiver = LicenseStatusInfoReceiver(this)

    private val showLicenseDialogReceiver = ShowLicenseDialogReceiver(this)

    private val refreshMyProjectsReceiver = RefreshMyProjectsReceiver(this)

    private val codeReceiver = CodeReceiver(this)

    /**
     * Cancels the transfer only if an id was recorded, resets the donut to 0, closes the dialog
     * and deletes any partial file from the cache, under the same name the download writes to.
     */
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (tourVideoDownloadId != TOUR_VIDEO_DOWNLOAD_ID_UNSET) {
                S3Utils.cancelDownload(tourVideoDownloadId)
                tourVideoDownloadId = TOUR_VIDEO_DOWNLOAD_ID_UNSET
            }
            downloadingTourVideoDialog
                ?.findViewById<DonutProgress>(R.id.donut_progress)
                ?.setProgress(0)

            downloadingTourVideoDialog?.dismiss()

            val localFilePath = File(App.ctx.cacheDir, "onstation_commercial.m4v")
            if (localFilePath.exists()) {
                localFilePath.delete()
            }
        }
    }

    /**
     * Opens project-code entry once the projects index has been downloaded.
     */
    internal fun showChooseEnteringCodeDialog() {
        // Passes the root view to the listener's onClick as if it had been tapped.
        ProjectsIndexClickListener(this).onClick(requireView())
    }

    /**
     * Downloads the tour video into the cache and opens it when done.
     */
    internal suspend fun downloadFile(s3fileName: String, fileNameToSaveAs: String) {
        // Delegates to downloadTourVideo with this fragment. Being suspend, it can only be called
        // from a coroutine.
        downloadTourVideo(this, s3fileName, fileNameToSaveAs)
    }

    /**
     * Starts downloadProjectFiles on uiScope, which runs on the main dispatcher, and returns
     * without waiting for it.
     */
    internal fun getProjectFiles(project: Project) {
        uiScope.launch {
            downloadProjectFiles(
                this@ProjectsFragment,
                project
            )

        }

    }

    /**
     * Clearing the reference after dismiss makes a second call do nothing.
     */
    internal fun dismissDialog() {
        kMostRecentDialog?.dismiss()
        kMostRecentDialog = null
    }
}
