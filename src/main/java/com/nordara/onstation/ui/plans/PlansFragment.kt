/*
 * Shows two views of plan documents for the current project: My Plans, built from thumbnail .jpg
 * files in the user's project directory, and Project Plans, a folder browser over the S3 keys
 * listed under the project's "Project Library" prefix. The S3 listing is kept in splitFileList as
 * keys split into path segments. folderDepth picks which segment a row shows, filters holds the
 * folders opened so far, and getListItemsToShow rebuilds the rows from all three after every move.
 * Tapping a remote file either offers to open an existing local copy or confirms a download, whose
 * progress, completion and cancellation come back as local broadcasts received only between
 * onResume and onPause. Opening a document moves it to the front of a per-project recents list in
 * TinyDB, clears the view model's wasOnProjectPlans and navigates to the PDF viewer with the name
 * under FILE_NAME.
 */
package com.nordara.onstation.ui.plans

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.github.lzyzsd.circleprogress.DonutProgress
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.currentProjectDirForUser
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.ui.DownloadDialog
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage

import es.dmoral.toasty.Toasty

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import info.hoang8f.android.segmented.SegmentedGroup

import kotlin.coroutines.CoroutineContext
import kotlin.math.round

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fragment is its own CoroutineScope, and the TinyDB reads, S3 clients and Storage below are
 * created when the fragment object is constructed, so App.ctx and AWSMobileClient must be ready by
 * then.
 */
class PlansFragment : Fragment(), CoroutineScope {

    /**
     * A getter with no Job, so a coroutine launched directly on the fragment runs on the main
     * thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    private lateinit var navController: NavController
    private lateinit var plansViewModel: PlansViewModel
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recentsLayoutManager: LinearLayoutManager

    /**
     * Recreated in each onViewCreated; incrementProgress writes into its DonutProgress and the
     * receiver dismisses it on completion or cancel.
     */
    var downloadDialog: DownloadDialog? = null
    // The plan being downloaded, kept for the download dialog's cancel; -1 when there is none.
    var downloadId = -1
    /**
     * Read only on cancel, to delete the partial file of that name from the project directory;
     * when null nothing is deleted.
     */
    var downloadFileName: String? = null
    var errorDialog: AlertDialog? = null
    var firstVisitDialog: AlertDialog? = null
    var projectPlansInfoDialog: AlertDialog? = null

    /**
     * Every listed S3 key split on "/", e.g. "Proj/Project Library/Specs/a.pdf" becomes [Proj,
     * Project Library, Specs, a.pdf]. It stays null until the first listing, and goToProjectPlans
     * relists whenever it is null.
     */
    var splitFileList: ArrayList<ArrayList<String>>? = null
    /**
     * Names of the folders opened, from the root down, in click order; insertion order lets
     * goUpInFileStructure drop the last one. With filters [Proj, Project Library, Specs] and a tap
     * on a.pdf, the rebuilt key is "Proj/Project Library/Specs/a.pdf".
     */
    var filters = LinkedHashSet<String>()

    /**
     * Set only by goToMyPlans and goToProjectPlans, which always set it and onProjectPlans to
     * opposite values.
     */
    var onMyPlans : Boolean = false
    private var onProjectPlans : Boolean = false
    /**
     * Set just before navigating to the PDF viewer and cleared again in the next onResume.
     */
    var wentToPdfViewer : Boolean = false

    /**
     * Milliseconds (35 s), used only by clientConfiguration below.
     */
    private val CONNECTION_TIMEOUT = 35000
    private val SOCKET_TIMEOUT = 35000

    /**
     * Collects the raw keys exactly as listed, appended page by page in getFilesInBucket.
     */
    private var allFiles = ArrayList<String>()
    /**
     * Set by every FilesRecyclerAdapter to the very list it shows, so a Back row inserted there is
     * in this list too.
     */
    private var previousList = ArrayList<ArrayList<String>>()
    /**
     * 1-based index of the key segment shown as each row's name. Level 1 shows the first segment,
     * the project name, and each folder tap adds one.
     */
    private var folderDepth = 1
    private val TAG = "PlansFragment"

    /**
     * Read once when the fragment object is built. It is both the S3 listing prefix and the suffix
     * of the recents key, so both stay tied to the project current at that moment.
     */
    private var CURRENT_PROJECT = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))

    /**
     * Read when My Plans rows bind, to show delete buttons, and when recents or plans are tapped,
     * which then open nothing while it is true.
     */
    private var deleteMode : Boolean = false

    /**
     * Up to 3 retries with 35 s connection and socket timeouts, applied to s3Client and through it
     * to transferUtility.
     */
    private val clientConfiguration = ClientConfiguration().apply {
        maxErrorRetry =  3
        connectionTimeout = CONNECTION_TIMEOUT
        socketTimeout =  SOCKET_TIMEOUT
    }

    /**
     * Local broadcast actions and the extra keys they carry. FILE_NAME is also the bundle key for
     * the PDF viewer, RECENTLY_ACCESSED prefixes the per-project recents key, and the last one is
     * the TinyDB flag for the one-time help dialog.
     */
    companion object {
        const val DOWNLOAD_COMPLETE = "download_complete"
        const val DOWNLOAD_PROGRESS = "download_progress"
        const val RECENTLY_ACCESSED = "recently_accessed"

        const val FILE_NAME = "file_name"
        const val PERCENT_DONE = "percent_done"
        const val EXISTS = "exists"

        const val FIRST_TIME_VISITING_PLANS_FRAGMENT = "first_time_visiting_plans_fragment"
    }

    /**
     * Cognito identity credentials in US_EAST_1, shared by s3Client and the client that
     * getFilesInBucket builds.
     */
    private val credentialsProvider = CognitoCredentialsProvider (
            "us-east-1:00000000-0000-0000-0000-000000000000",
            Regions.US_EAST_1
    )

    /**
     * The client handed to transferUtility, built with the retry and timeout settings above.
     */
    private var s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_1), clientConfiguration)

    /**
     * Reads AWSMobileClient's configuration at construction, so that client must already be
     * initialized when this fragment is created.
     */
    private var transferUtility = TransferUtility.builder()
            .context(App.ctx)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .s3Client(s3Client)
            .build()

    /**
     * File helper used for every existence check, create and delete on local plan files.
     */
    var storage = Storage(App.ctx)

    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    val networkDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * A separate main-thread scope used to launch the PDF bitmap and S3 listing tasks.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * One row for My Plans or recents. The bitmap is null when BitmapFactory could not decode the
     * thumbnail, and the image view is then cleared.
     */
    class MyPlanFile(
            val fileName:String,
            val bitmap: Bitmap?)

    /**
     * Orders split S3 keys segment by segment; a key that is a prefix of another comes first.
     */
    class FileComparator : Comparator<ArrayList<String>> {
        // Compares segment by segment and stops at the first difference: [Lib, B] against [Lib, A,
        // x] is positive, because "B" sorts after "A". When all shared segments match, the shorter
        // list sorts first, so [Lib, Specs] comes before [Lib, Specs, a.pdf].
        override fun compare(a: ArrayList<String>, b: ArrayList<String>): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val c = a[i].compareTo(b[i])
                if (c != 0) return c
            }
            return a.size.compareTo(b.size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {super.onCreate(savedInstanceState)}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model is scoped to the activity, so wasOnProjectPlans outlives this fragment's
        // view and tells the next onViewCreated which tab to restore; activity!! throws if the
        // fragment is detached.
        plansViewModel = ViewModelProvider(activity!!).get(PlansViewModel::class.java)
        navController = findNavController()
        return inflater.inflate(R.layout.fragment_plans, container, false)
    }

    /**
     * Wires the buttons and lists, builds the dialogs, restores the last tab and, on the first
     * visit only, shows the help dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        log { "PlansFragment onViewCreated" }

        // The tab-switch calls below set the delete and refresh visibility that actually ends up
        // shown.
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).visibility = View.VISIBLE

        // Vertical list for plans or remote folders, horizontal strip for recents.
        linearLayoutManager = LinearLayoutManager(context)
        recentsLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.files_recycler_view).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recents_recycler_view).layoutManager = recentsLayoutManager

        // Built for the current activity each time the view is created.
        downloadDialog = DownloadDialog(activity as Activity)

        requireView().findViewById<RadioButton>(R.id.my_plans).setOnClickListener {
            goToMyPlans()
        }
        requireView().findViewById<RadioButton>(R.id.project_plans).setOnClickListener {
            goToProjectPlans(true)
        }

        // Refresh is visible only in Project Plans; it resets to the top level and relists from
        // S3.
        requireView().findViewById<OnStationCompoundButton>(R.id.refresh).setOnClickListener {
            // user is in project plans and chose to refresh
            goToProjectPlans(true)
        }

        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setOnClickListener {
            enableDeleteMode()
        }

        // Built once per view and reused each time the info icon is tapped.
        val infoDialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
        infoDialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = LinearLayout.GONE
        infoDialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = "Project Library is controlled by the project manager and can be integrated with 3rd party file storage services like Box, Fileshare etc."
        infoDialogView.findViewById<TextView>(R.id.positive_button).text = stringRes(R.string.ok)
        infoDialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            projectPlansInfoDialog?.dismiss()
        }
        projectPlansInfoDialog = AlertDialog.Builder(activity!!).setView(infoDialogView).setCancelable(true).create()
        projectPlansInfoDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))

        requireView().findViewById<ImageView>(R.id.project_library_info).setOnClickListener {
            projectPlansInfoDialog?.show()
            (activity as MainActivity).setDialog75PercentWidth(projectPlansInfoDialog)
        }

        // wasOnProjectPlans is null after any jump to the PDF viewer, so coming back from a
        // document lands in My Plans. A restored Project Plans view always relists from S3.
        plansViewModel.wasOnProjectPlans?.let {
            log { "Restoring previous plans view" }
            if (it) {
                log { "Restoring project plans view" }
                // user is in project plans view
                requireView().findViewById<RadioButton>(R.id.project_plans)?.isChecked = true
                goToProjectPlans(true)
            } else {
                // user is in my plans view
                goToMyPlans()
            }
        } ?: kotlin.run {
            // No saved tab at all, as on the first visit, also starts in My Plans.
            goToMyPlans()
        }

        // Only show a "getting started" dialog for first time users
        if (!TinyDB(App.ctx).getBoolean(FIRST_TIME_VISITING_PLANS_FRAGMENT)) {
            // Stored before the dialog is shown, so the help appears once even if the user closes
            // it by tapping outside.
            TinyDB(App.ctx).putBoolean(FIRST_TIME_VISITING_PLANS_FRAGMENT, true)

            val firstVisitDialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
            firstVisitDialogView?.findViewById<TextView>(R.id.onstation_dialog_message)?.text = "Select \"Project Plans\" to search the Project Library for plans, specs, standard drawings and other contract documents. Add them to \"My Plans\" to view them and share pages in chats."
            firstVisitDialogView?.findViewById<TextView>(R.id.positive_button)?.visibility = LinearLayout.VISIBLE
            firstVisitDialogView?.findViewById<TextView>(R.id.positive_button)?.text = stringRes(R.string.ok)
            firstVisitDialogView?.findViewById<TextView>(R.id.positive_button)?.setOnClickListener {
                firstVisitDialog?.dismiss()
            }

            firstVisitDialog = AlertDialog.Builder(activity!!).setView(firstVisitDialogView).setCancelable(true).create()
            firstVisitDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))

            firstVisitDialog?.show()
            (activity as MainActivity).setDialog75PercentWidth(firstVisitDialog)
        }
    }

    override fun onStart() {super.onStart()}

    /**
     * Registers the receiver for all three download actions; LocalBroadcastManager does not hold
     * broadcasts for later, so any sent while the fragment is paused never reach it.
     */
    override fun onResume() {
        super.onResume()
        log { "PlansFragment onResume" }
        val filter = IntentFilter(DOWNLOAD_COMPLETE)
        filter.addAction(DOWNLOAD_PROGRESS)
        filter.addAction(DownloadDialog.CANCEL_DOWNLOAD)
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(downloadReceiver, filter)

        // Only the flag is reset; the view itself is restored in onViewCreated.
        if (wentToPdfViewer){
            wentToPdfViewer = !wentToPdfViewer
            log { "Returned from PDF viewer" }
        }
    }

    /**
     * Paired with the registration in onResume, so the receiver is registered at most once at a
     * time.
     */
    override fun onPause() {
        super.onPause()
        log { "PlansFragment onPause" }
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(downloadReceiver)
    }

    /**
     * Handles all download feedback on the main thread; each branch matches one action registered
     * in onResume.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        val TAG = "PlansBroadcastReceiver"
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                // The default thumbnail is written first so that My Plans lists the new file at
                // once; the PDF bitmap task is launched next, and then the user is asked whether
                // to open the file.
                DOWNLOAD_COMPLETE -> {
                    downloadDialog?.dismiss()
                    intent.getStringExtra(FILE_NAME)?.let {
                        saveDefaultImage(it)
                        createPdfBitmap(it)
                        askToGoToMyFiles(it, false)
                    }
                }
                // A broadcast without the extra reads as 0 percent.
                DOWNLOAD_PROGRESS -> {
                    intent.getFloatExtra(PERCENT_DONE, 0f).let {
                        incrementProgress(it)
                    }
                }
                DownloadDialog.CANCEL_DOWNLOAD -> {
                    // Cancels the plan's transfer, closes the dialog and removes the partial file.
                    if (downloadId != -1) {
                        // -1 means no tracked transfer, so only a known id is cancelled.
                        S3Utils.cancelDownload(downloadId)
                        downloadId = -1
                    }
                    downloadDialog?.dismiss()
                    // Deletes by bare name from the project directory; no thumbnail exists yet, as
                    // that is written only on completion.
                    downloadFileName?.let { storage.deleteFile(currentProjectDirForUser() + "/" + it) }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        log { "PlansFragment onStop" }
    }
    override fun onDestroy() {
        super.onDestroy()
        log { "PlansFragment onDestroy" }
    }

    /**
     * Rebuilding the adapter makes every row bind again with its delete button shown. The tab
     * switch is hidden so the view cannot change mid-delete, and the button becomes Done with a
     * listener that undoes all this.
     */
    private fun enableDeleteMode() {
        log { "Delete mode enabled" }
        deleteMode = true
        resetMyPlansAdapter()
        requireView().findViewById<SegmentedGroup>(R.id.segmented_control_plans).visibility = View.INVISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setImage(R.drawable.icon_done)
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setText(stringRes(R.string.done))
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setOnClickListener {
            disableDeleteMode()
        }
    }

    /**
     * Mirror of enableDeleteMode: rows bind again without delete buttons, the tabs come back and
     * the button turns back into Delete.
     */
    private fun disableDeleteMode() {
        log { "Delete mode disabled" }
        deleteMode = false
        resetMyPlansAdapter()
        requireView().findViewById<SegmentedGroup>(R.id.segmented_control_plans).visibility = View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setImage(R.drawable.icon_trash)
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setText(stringRes(R.string.delete))
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setOnClickListener {
            enableDeleteMode()
        }
    }

    /**
     * Returns the launched Job; the task gets the fragment and the coroutine's own scope.
     */
    private fun createPdfBitmap(fileName : String) = uiScope.launch {
        CreatePdfBitmapTask(this@PlansFragment, fileName).run(this)
    }

    /**
     * Same pattern as createPdfBitmap, for the Project Library listing task.
     */
    private fun getFilesFromS3() = uiScope.launch {
        GetFilesFromS3Task(this@PlansFragment).run(this)
    }

    /**
     * The thumbnail name keeps only the text before the first ".": "plan.pdf" is written as
     * plan.jpg in the project directory, where My Plans lists it.
     */
    private fun saveDefaultImage(fileName : String){
        // save the default document image as the file's thumbnail
        val defaultImagePath = currentProjectDirForUser() + "/" + fileName.split(".")[0] + ".jpg"
        // Uses the bundled document image as a placeholder thumbnail.
        storage.createFile(defaultImagePath, BitmapFactory.decodeResource(App.ctx.resources, R.drawable.document))
    }

    /**
     * fileExisted only picks the title and message. Both buttons close the dialog through
     * dismissDialog and record a "Plans Downloaded" analytics event, and only Yes opens the file.
     */
    private fun askToGoToMyFiles(fileName: String, fileExisted : Boolean){
        val title : String
        val message : String

        if (fileExisted) {
            title = "File exists"
            message = "This file has already been downloaded. Do you want to view it now?"
        }
        else {
            title = stringRes(R.string.added_to_my_files)
            message = "The file was added to My Plans. Do you want to view it now?"
        }

        val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.positive_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.positive_button).text = "Yes"
        dialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            // goToMyPlans stores wasOnProjectPlans = false, but the value is set to null just
            // below before navigating, so returning from the viewer restores My Plans through the
            // null case.
            dismissDialog()
            goToMyPlans()
            addToRecentsList(fileName)

            // Open Document
            val bundle = Bundle()
            bundle.putString(FILE_NAME, fileName)
            wentToPdfViewer = true
            plansViewModel.wasOnProjectPlans = null
            plansViewModel.wentToPdfViewer = true
            findNavController().navigate(R.id.fragment_pdf_viewer, bundle)

            // Log Analytic Event
            val userEmail = TinyDB(App.ctx).getString(getString(R.string.logged_in_user))
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            val activeOrganization = SharedPrefUtils.getStringData(activity, "organizationName")
            // The event is sent only when a non-blank organization name is stored, and it carries
            // the project name and logged-in user email read above.
            if (activeOrganization != null && activeOrganization.isNotBlank()) {
                val analyticEvent = AnalyticsEvent.builder()
                        .name("Plans Downloaded")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", activeOrganization)
                        .addProperty("User Email", userEmail)
                        .build()

                log { "Recording analytics event: $analyticEvent" }
                Amplify.Analytics.recordEvent(analyticEvent)
                log { "Recorded analytics event: $analyticEvent" }
            }
        }

        dialogView.findViewById<TextView>(R.id.negative_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.negative_button).text = "No"
        dialogView.findViewById<TextView>(R.id.negative_button).setOnClickListener {
            dismissDialog()

            // Log Analytic Event
            val userEmail = TinyDB(App.ctx).getString(getString(R.string.logged_in_user))
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            val activeOrganization = SharedPrefUtils.getStringData(activity, "organizationName")
            if (activeOrganization != null && activeOrganization.isNotBlank()) {
                val analyticEvent = AnalyticsEvent.builder()
                        .name("Plans Downloaded")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", activeOrganization)
                        .addProperty("User Email", userEmail)
                        .build()

                log { "Recording analytics event: $analyticEvent" }
                Amplify.Analytics.recordEvent(analyticEvent)
                log { "Recorded analytics event: $analyticEvent" }
            }
        }

        // Stored in the single dialog slot, so dismissDialog can close it from the button
        // handlers.
        kMostRecentDialog = AlertDialog.Builder(activity!!)
                .setView(dialogView).create()
        kMostRecentDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
        kMostRecentDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(kMostRecentDialog)
    }

    /**
     * Uses its own errorDialog field rather than kMostRecentDialog, so dismissDialog leaves an
     * error message open.
     */
    private fun showErrorDialog(message : String){
        val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).text = stringRes(R.string.error)
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.positive_button).text = stringRes(R.string.ok)
        dialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            errorDialog?.dismiss()
        }
        errorDialog = AlertDialog.Builder(activity as Activity).setCancelable(true).setView(dialogView).create()
        errorDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
        errorDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(errorDialog)
    }

    /**
     * fileName is the title shown on the My Plans row, e.g. "plan.pdf". Yes removes the PDF and
     * its recents entry, the thumbnail, all page images and the TinyDB entry for that name, then
     * rebuilds both lists.
     */
    fun confirmDeleteDialog(fileName : String){
        val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = LinearLayout.GONE
        dialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = "Are you sure you want to delete $fileName?"
        dialogView.findViewById<TextView>(R.id.positive_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.positive_button).text = "Yes"
        dialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            // "plan.pdf" becomes "plan.jpg", the thumbnail that getPlansItems lists.
            val fileNameImage = fileName.replace(".pdf", ".jpg")
            // The recents entry is dropped only when the PDF itself is found on disk.
            if (storage.isFileExist(currentProjectDirForUser() + "/" + fileName)) {
                storage.deleteFile(currentProjectDirForUser() + "/" + fileName)
                deleteFromRecents(fileName)
            }
            if (storage.isFileExist(currentProjectDirForUser() + "/" + fileNameImage)) {
                storage.deleteFile(currentProjectDirForUser() + "/" + fileNameImage)
            }

            // delete all pages
            val fileNameSplit = fileName.split(".")[0]
            // Page images are named "<base>_PAGE_...", where base is the text before the first
            // ".", and the viewer writes them to filesDir. For "plan.pdf", every file there
            // starting with "plan_PAGE_" is deleted.
            storage.getFiles(App.ctx.filesDir.toString()).forEach{
                // Matches on prefix only, so "plan_PAGE_1" and "plan_PAGE_12" are both deleted,
                // while "plan2_PAGE_1" is not.
                if (it.name.startsWith(fileNameSplit + "_PAGE_"))
                    it.delete()
            }

            // Clears whatever TinyDB holds under the file name as its key.
            TinyDB(App.ctx).remove(fileName)
            resetMyPlansAdapter()
            resetRecentsAdapter()

            // if no more items to show, disable delete mode
            if (getPlansItems().isEmpty()) {
                // The check rescans the directory, so deleting the last plan also leaves delete
                // mode and brings back the tab switch.
                disableDeleteMode()
            }

            // Closes the confirmation only after all deletions and list rebuilds are done.
            dismissDialog()
        }

        dialogView.findViewById<TextView>(R.id.negative_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.negative_button).text = "No"
        dialogView.findViewById<TextView>(R.id.negative_button).setOnClickListener {
            dismissDialog()
        }

        kMostRecentDialog = AlertDialog.Builder(activity!!).setView(dialogView).create()
        kMostRecentDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
        kMostRecentDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(kMostRecentDialog)
    }

    /**
     * Switches the shared view to local plans and records the tab in the view model for the next
     * onViewCreated.
     */
    private fun goToMyPlans(){
        log { "goToMyPlans" }
        plansViewModel.wasOnProjectPlans = false
        requireView().findViewById<RadioButton>(R.id.project_plans).isChecked = false
        requireView().findViewById<RadioButton>(R.id.my_plans).isChecked = true
        requireView().findViewById<LinearLayout>(R.id.project_library_layout).visibility = LinearLayout.GONE
        requireView().findViewById<LinearLayout>(R.id.recents_linear_layout).visibility = LinearLayout.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).visibility = View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setImage(R.drawable.icon_trash)
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).setText(stringRes(R.string.delete))
        log { "Delete button shown" }
        requireView().findViewById<OnStationCompoundButton>(R.id.refresh).visibility = View.GONE
        onMyPlans = true
        onProjectPlans = false

        // When there are no recents, the recents adapter is left as it was.
        if (getRecents().isNotEmpty()) {
            resetRecentsAdapter()
        }

        resetMyPlansAdapter()
    }

    /**
     * Keeps the stored order, most recent first, and skips any name whose thumbnail is missing.
     * For "plan.pdf" it looks for "plan.jpg".
     */
    fun resetRecentsAdapter() {
        val recentFileNames = getRecents()

        var adapterList = ArrayList<MyPlanFile>()
        for (fileName in recentFileNames){

            // Takes the text before the first ".", the same rule saveDefaultImage uses to name the
            // thumbnail.
            val fileNameImage = fileName.split(".")[0] + ".jpg"
            val fileNamePath = currentProjectDirForUser() + "/" + fileNameImage

            if (storage.isFileExist(fileNamePath)) {
                val bitmap = BitmapFactory.decodeFile(fileNamePath)
                adapterList.add(MyPlanFile(fileName, bitmap))
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recents_recycler_view)?.adapter = RecentsRecyclerAdapter(adapterList)
    }

    /**
     * The adapter is rebuilt from a fresh directory scan rather than updated in place.
     */
    fun resetMyPlansAdapter(){
        requireView().findViewById<RecyclerView>(R.id.files_recycler_view)?.adapter = MyPlansRecyclerAdapter(getPlansItems())
    }

    /**
     * Each .jpg in the project directory stands for one downloaded plan. Page images, which
     * contain "_PAGE_", are left out, and every thumbnail is decoded here on the calling thread.
     */
    private fun getPlansItems() : ArrayList<MyPlanFile> {

        val files = storage.getFiles(currentProjectDirForUser())
        val adapterList = ArrayList<MyPlanFile>()
        files?.forEach {
            // isJpg ignores case, so "PLAN.JPG" is listed too.
            if (isJpg(it.name) && !it.name.contains("_PAGE_"))  {
                val bitmap = BitmapFactory.decodeFile(it.absolutePath)
                adapterList.add(MyPlanFile(it.name, bitmap))
            }
        }
        return adapterList
    }

    /**
     * With refreshItems or no listing yet, it resets to the top level and launches the S3 listing.
     * That launch is only queued, so the adapter built at the end uses whatever splitFileList
     * holds at this moment, which yields no rows when it is null.
     */
    private fun goToProjectPlans(refreshItems : Boolean){
        log { "goToProjectPlans, refreshItems: $refreshItems" }
        plansViewModel.wasOnProjectPlans = true
        // Resetting depth and filters together keeps them consistent: at depth 1 no folder has
        // been opened.
        if (splitFileList == null || refreshItems) {
            folderDepth = 1
            filters.clear()
            getFilesFromS3()
        }
        requireView().findViewById<RadioButton>(R.id.project_plans).isChecked = true
        requireView().findViewById<RadioButton>(R.id.my_plans).isChecked = false
        requireView().findViewById<LinearLayout>(R.id.project_library_layout).visibility = LinearLayout.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.recents_linear_layout).visibility = LinearLayout.GONE
        requireView().findViewById<OnStationCompoundButton>(R.id.delete).visibility = View.GONE
        log { "Delete button hidden" }
        requireView().findViewById<OnStationCompoundButton>(R.id.refresh).visibility = View.VISIBLE
        requireView().findViewById<OnStationCompoundButton>(R.id.refresh).setText(stringRes(R.string.refresh))
        requireView().findViewById<OnStationCompoundButton>(R.id.refresh).setImage(R.drawable.button_refresh)
        onMyPlans = false
        onProjectPlans = true
        // Rows are built from the current depth and filters.
        requireView().findViewById<RecyclerView>(R.id.files_recycler_view)?.adapter = FilesRecyclerAdapter(getListItemsToShow())
    }

    /**
     * The key is RECENTLY_ACCESSED followed by the project name, so each project keeps its own
     * list.
     */
    private fun getRecents() : List<String>{
        return TinyDB(App.ctx).getListString(RECENTLY_ACCESSED + CURRENT_PROJECT)
    }

    /**
     * Moves the name to the front and removes any older copy: [b, a, c] with a added becomes [a,
     * b, c]. There is no length limit.
     */
    private fun addToRecentsList(fileName: String){
        val tinyDb = TinyDB(App.ctx)
        val recentlyAccessed = tinyDb.getListString(RECENTLY_ACCESSED + CURRENT_PROJECT)
        val newList = ArrayList<String>()

        // Added before the old entries are copied, which puts the newest at index 0.
        newList.add(fileName)
        for (item in recentlyAccessed) {
            if (item != fileName) {
                newList.add(item)
            }
        }

        tinyDb.putListString(RECENTLY_ACCESSED + CURRENT_PROJECT, newList)
    }

    /**
     * Removes a single occurrence; addToRecentsList keeps at most one per name.
     */
    private fun deleteFromRecents(fileName: String){
        val tinyDb = TinyDB(App.ctx)
        val recentlyAccessed = tinyDb.getListString(RECENTLY_ACCESSED + CURRENT_PROJECT)

        // A missing name leaves the list unchanged, but it is still written back.
        if (recentlyAccessed.contains(fileName))
            recentlyAccessed.remove(fileName)

        tinyDb.putListString(RECENTLY_ACCESSED + CURRENT_PROJECT, recentlyAccessed)
    }

    /**
     * Click handler for Project Plans rows, which works from the text shown on the tapped row.
     */
    inner class FileExplorerListener : View.OnClickListener {

        val TAG = "FileExplorerListener"

        override fun onClick(v: View?) {

            // Slashes are stripped so that a row text can be compared with "Back" and folder
            // names.
            val fileName = v?.findViewById<TextView>(R.id.recycler_item_text)?.text.toString().replace("/", "")

            // Three cases: Back goes up a level, a name that looks like a file starts the open or
            // download flow, and anything else is a folder to open.
            if  (fileName == "Back") {
                goUpInFileStructure()
            } else if (isFileName(fileName)) {
                // fileName may have more path before filename if user is 2+ hierarchies deep
                var filePath = ""
                // Joins the opened folders with "/" and appends the file name, rebuilding the full
                // S3 key.
                if (filters.isNotEmpty()) {
                    filters.forEach {
                        filePath += "$it/"
                    }
                    filePath += fileName
                } else {
                    filePath = fileName
                }
                // Checks the bare name in the project directory, so a file with the same name in
                // another folder also counts as already downloaded.
                if (Storage(App.ctx).isFileExist("${currentProjectDirForUser()}/$fileName")) {
                    // File already exists
                    askToGoToMyFiles(fileName, true)
                }
                else v?.let { confirmDownload(filePath, fileName, it) }
            } else {
                // Depth grows and the folder name is added together, which keeps filters one
                // shorter than folderDepth while going down.
                incrementDepth()
                filters.add(fileName)
                println("get list items onClick")
                val rv = requireView().findViewById<RecyclerView>(R.id.files_recycler_view)
                rv?.adapter = FilesRecyclerAdapter(getListItemsToShow())
            }
        }

    }

    /**
     * Shows the rows getListItemsToShow computed for the current depth. Row kinds are told apart
     * by text, not by view type, and the int constants only select icon and color.
     */
    inner class FilesRecyclerAdapter(private var shownItems: ArrayList<ArrayList<String>>) : RecyclerView.Adapter<FilesRecyclerAdapter.FileHolder>() {

        val TAG = "FilesRecyclerAdapter"
        val BACK_BUTTON = 1
        val FOLDER = 2
        val FILE = 3
        val FILE_EXISTS = 4

        /**
         * At depth 4 and beyond a ["Back"] row is put first, in previousList too, since both names
         * point to the same list.
         */
        init {
            previousList = shownItems
            if (folderDepth > 3)
                shownItems.add(0, arrayListOf("Back"))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
            val listItem = parent.inflate(R.layout.recyclerview_item_row_plans_file, false)
            return FileHolder(listItem)
        }

        override fun getItemCount(): Int = shownItems.size

        /**
         * The row name is the segment at folderDepth - 1. Each row starts as a folder, is switched
         * to Back or file if it matches, and turns dark gray when a local file with that name
         * exists.
         */
        override fun onBindViewHolder(holder: FileHolder, position: Int) {

            val item = shownItems[position]

            var itemName = ""
            // The Back row has one segment, so at deeper levels it keeps the empty default until
            // the Back branch below names it.
            if (item.size >= folderDepth) {
                itemName = item[folderDepth-1]
            }
            holder.setIcon(FOLDER)
            holder.setTextColor(FOLDER)

            if (isBackButton(item)) {
                itemName = "Back"
                holder.setIcon(BACK_BUTTON)
                holder.setTextColor(BACK_BUTTON)
                holder.setBold()

                // A Back row is never shown at depth 1.
                if (folderDepth == 1) {
                    holder.itemView.visibility = View.GONE
                } else if (folderDepth > 1) {
                    holder.itemView.visibility = View.VISIBLE
                }
            } else if (isFileName(itemName)) {
                holder.setIcon(FILE)
                holder.setTextColor(FILE)
            }
            // Runs for every row, so a folder named like a local file is grayed too.
            if (fileExists(itemName)) holder.setTextColor(FILE_EXISTS)
            holder.bindText(itemName)
        }

        /**
         * Only the inserted ["Back"] list matches.
         */
        private fun isBackButton(text: ArrayList<String>) : Boolean = text.isNotEmpty() && text[0] == "Back"

        /**
         * Each holder gets its own FileExplorerListener, which reads the row text when it is
         * clicked.
         */
        inner class FileHolder(v: View) : RecyclerView.ViewHolder(v) {
            private var view: View = v
            init {
                // Set once per holder, so recycled rows keep both the listener and the touch
                // background.
                v.setOnClickListener(FileExplorerListener())
                v.background = ActivityCompat.getDrawable(App.ctx, R.drawable.background_gray_touch_reaction)
            }

            fun bindText(name: String) {
                view.findViewById<TextView>(R.id.recycler_item_text).text = name
            }

            /**
             * Files and folders both get white; only Back and existing local files differ.
             */
            fun setTextColor(type : Int) {
                val textColor =
                        when (type) {
                            BACK_BUTTON -> R.color.onstation_green
                            FILE_EXISTS -> R.color.dark_gray
                            else -> R.color.white
                        }

                view.findViewById<TextView>(R.id.recycler_item_text).setTextColor(ContextCompat.getColor(App.ctx, textColor))
            }

            /**
             * Only BACK_BUTTON, FOLDER and FILE are passed here, each with its own icon.
             */
            fun setIcon(type: Int) {
                val icon =
                        when (type) {
                            BACK_BUTTON -> R.drawable.icon_back
                            FOLDER -> R.drawable.icon_folder
                            FILE -> R.drawable.icon_file
                            else -> 0
                        }
                view.findViewById<ImageView>(R.id.file_item_image).setImageDrawable(App.ctx.getDrawable(icon))
            }

            /**
             * Keeps the current typeface and only makes it bold.
             */
            fun setBold(){
                view.findViewById<TextView>(R.id.recycler_item_text)?.let {
                    it.setTypeface(it.typeface, Typeface.BOLD)
                }
            }
        }
    }

    /**
     * The adapter is also the click and long-click listener for every thumbnail, and each item
     * carries its file name as the view tag.
     */
    inner class RecentsRecyclerAdapter(private var files: ArrayList<MyPlanFile>):
        RecyclerView.Adapter<RecentsRecyclerAdapter.RecentsViewHolder>(), View.OnClickListener, View.OnLongClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentsViewHolder {
            val listItem = parent.inflate(R.layout.recyclerview_recents_item, false)
            return RecentsViewHolder(listItem, this, this)
        }

        override fun getItemCount(): Int = files.size

        override fun onBindViewHolder(holder: RecentsViewHolder, position: Int) {
            val file = files[position]
            holder.setThumbnail(file.bitmap)
            holder.setTag(file.fileName)
        }

        /**
         * Does nothing in delete mode. Otherwise it opens the tagged file if it is still on disk,
         * or else shows "File not found".
         */
        override fun onClick(v : View){
            if (!deleteMode) {
                // The tag is set in onBindViewHolder to the stored recents name, e.g. "plan.pdf".
                val tagName = v.tag as String

                // Open the file if it is still on the device
                if (storage.isFileExist(currentProjectDirForUser() + "/" + tagName)) {
                    // A spinner and a gray overlay mark the tile while the viewer loads.
                    v.findViewById<ProgressBar>(R.id.document_loading_progressbar).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.recents_image).setColorFilter(ContextCompat.getColor(App.ctx, R.color.light_gray_transparent), PorterDuff.Mode.SRC_ATOP)

                    val bundle = Bundle()
                    addToRecentsList(tagName)
                    bundle.putString(FILE_NAME, tagName)
                    plansViewModel.wasOnProjectPlans = null
                    plansViewModel.wentToPdfViewer = true
                    findNavController().navigate(R.id.fragment_pdf_viewer, bundle)
                } else {
                    showErrorDialog("File not found")
                }
            }
        }

        /**
         * Shows the full file name; returning true consumes the long press, so no click follows
         * it.
         */
        override fun onLongClick(v: View): Boolean {
            Toasty.normal(App.ctx, v.tag as String).show()
            return true
        }

        /**
         * Listeners are attached once per holder; the tag is set again on each bind.
         */
        inner class RecentsViewHolder(v: View, listener: View.OnClickListener, longClickListener: View.OnLongClickListener) : RecyclerView.ViewHolder(v) {
            private var view: View = v

            init {
                v.setOnClickListener(listener)
                view.setOnLongClickListener(longClickListener)
            }

            fun setThumbnail(bitmap: Bitmap?) {
                view.findViewById<ImageView>(R.id.recents_image).setImageBitmap(bitmap)
            }

            fun setTag(name: String) {
                view.tag = name
            }
        }
    }

    /**
     * Items are thumbnail files from getPlansItems. Only the thumbnail image reacts to taps, and
     * the adapter is its listener.
     */
    inner class MyPlansRecyclerAdapter(private var files: ArrayList<MyPlanFile>):
            RecyclerView.Adapter<MyPlansRecyclerAdapter.MyPlansViewHolder>(), View.OnClickListener {
        val fragment get() = this@PlansFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyPlansViewHolder {
            val listItem = parent.inflate(R.layout.recyclerview_item_row_my_plans_item, false)
            return MyPlansViewHolder(listItem, this)
        }

        override fun getItemCount(): Int = files.size

        /**
         * The shown title turns the thumbnail name back into the PDF name, e.g. "plan.jpg" becomes
         * "plan.pdf", and clicks and deletes use that title as the file name.
         */
        override fun onBindViewHolder(holder: MyPlansViewHolder, position: Int) {
            val file = files[position]

            var fileName = file.fileName
            // Names that are not .jpg are shown as they are.
            if (isJpg(file.fileName)) {
                fileName = file.fileName.split(".")[0] + ".pdf"
            }

            holder.setTitle(fileName)
            holder.setThumbnail(file.bitmap)
            holder.setDeleteMode(deleteMode)
        }

        /**
         * v is the thumbnail ImageView and its parent is the row. The PDF name is read from the
         * row's title, so opening uses the name shown on screen.
         */
        override fun onClick(v : View){
            val parentView = v.parent

            // Delete mode and detached rows skip opening.
            if (parentView != null && !deleteMode){

                parentView as View

                parentView.findViewById<ProgressBar>(R.id.document_loading_progressbar).visibility = View.VISIBLE
                (v as ImageView).setColorFilter(ContextCompat.getColor(App.ctx, R.color.light_gray_transparent), PorterDuff.Mode.SRC_ATOP)

                // Holds a name like "plan.pdf", the same name stored in recents and passed to the
                // viewer.
                val tagName =  parentView.findViewById<TextView>(R.id.pdf_name)?.text.toString()

                val bundle = Bundle()
                addToRecentsList(tagName)
                bundle.putString(FILE_NAME, tagName)
                plansViewModel.wasOnProjectPlans = null
                plansViewModel.wentToPdfViewer = true
                findNavController().navigate(R.id.fragment_pdf_viewer, bundle)
            }

            // Log Analytic Event
            val userEmail = TinyDB(App.ctx).getString(getString(R.string.logged_in_user))
            // The event is recorded outside the check above, so every thumbnail tap sends "Plans
            // Referenced " whenever a non-blank organization name is stored.
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            val activeOrganization = SharedPrefUtils.getStringData(activity, "organizationName")
            if (activeOrganization != null && activeOrganization.isNotBlank()) {
                val analyticEvent = AnalyticsEvent.builder()
                        .name("Plans Referenced ")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", activeOrganization)
                        .addProperty("User Email", userEmail)
                        .build()

                log { "Recording analytics event: $analyticEvent" }
                Amplify.Analytics.recordEvent(analyticEvent)
                log { "Recorded analytics event: $analyticEvent" }
            }
        }

        /**
         * Holds the row views; the thumbnail listener is wired again on every bind.
         */
        inner class MyPlansViewHolder(v: View, private val listener: View.OnClickListener) : RecyclerView.ViewHolder(v) {
            private var view: View = v
            val adapter get() = this@MyPlansRecyclerAdapter

            /**
             * The listener is the adapter, whose onClick reaches the title through the image's
             * parent.
             */
            fun setThumbnail(bitmap: Bitmap?) {
                view.findViewById<ImageView>(R.id.pdf_image).setImageBitmap(bitmap)
                view.findViewById<ImageView>(R.id.pdf_image).setOnClickListener(listener)
            }

            fun setTitle(name: String){
                view.findViewById<TextView>(R.id.pdf_name).text = name
            }

            /**
             * The delete button reads the title when it is clicked, so it always acts on the name
             * now bound to the row.
             */
            fun setDeleteMode(deleteMode: Boolean){
                if (deleteMode) {
                    view.findViewById<ImageView>(R.id.delete_button).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.delete_button).setOnClickListener {
                        confirmDeleteDialog(view.findViewById<TextView>(R.id.pdf_name).text.toString())
                    }
                } else {
                    view.findViewById<ImageView>(R.id.delete_button).visibility = View.GONE
                }
            }
        }
    }

    /**
     * fullFileName is the rebuilt S3 key and fileName the bare name saved locally;
     * ConfirmDownloadClickListener gets both plus the tapped row.
     */
    private fun confirmDownload(fullFileName : String, fileName : String, view: View){

        val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
        dialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = LinearLayout.GONE
        dialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = "Are you sure you want to download $fileName to your device?"
        dialogView.findViewById<TextView>(R.id.positive_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.positive_button).text = "Yes"
        // The Yes handler gets the fragment, so it can reach its public fields and methods.
        dialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener(ConfirmDownloadClickListener(this@PlansFragment, fullFileName, fileName, view))
        dialogView.findViewById<TextView>(R.id.negative_button).visibility = LinearLayout.VISIBLE
        dialogView.findViewById<TextView>(R.id.negative_button).text = "No"
        dialogView.findViewById<TextView>(R.id.negative_button).setOnClickListener {
            dismissDialog()
        }

        kMostRecentDialog = AlertDialog.Builder(activity!!).setView(dialogView).create()
        kMostRecentDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
        kMostRecentDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(kMostRecentDialog)
    }

    /**
     * Steps up one level in both depth and filters, then rebuilds the list.
     */
    private fun goUpInFileStructure() {
        decrementDepth()
        // With no folder opened there is nothing to go up from, and only the depth is changed.
        if (filters.isNotEmpty()) {
            // Rebuilds the set without its last element, the most recently opened folder.
            filters = LinkedHashSet(filters.toList().subList(0, filters.size - 1))
            requireView().findViewById<RecyclerView>(R.id.files_recycler_view)?.adapter = FilesRecyclerAdapter(getListItemsToShow())
            updateAdapter()
        }
    }

    /**
     * Pages through every object under "<project>/Project Library", 550 keys per request,
     * following continuation tokens until a page is not truncated. Its calls block on the network,
     * so it cannot run on the main thread.
     */
    fun getFilesInBucket() {

        try {

            // Built without clientConfiguration, so the SDK's default retry and timeout settings
            // apply here.
            val client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_1))

            // Keys starting with the prefix are listed, which includes keys in nested folders.
            val listObjectsV2Request = ListObjectsV2Request().apply {
                bucketName = "onstation2.0-east2"
                prefix = "$CURRENT_PROJECT/Project Library"
                maxKeys = 550
            }

            var result: ListObjectsV2Result
            do {
                result = client.listObjectsV2(listObjectsV2Request)
                // start a new list only with the first page, later pages are appended
                if (listObjectsV2Request.continuationToken == null)
                    // A relist therefore replaces the old rows instead of adding to them.
                    splitFileList = ArrayList()

                // A key ending in "/", such as "Proj/Project Library/Specs/", splits with an empty
                // last item, which is dropped to give [Proj, Project Library, Specs].
                result.objectSummaries.forEach { summary ->
                    var slashSplit = summary.key.split("/")
                    if (slashSplit[slashSplit.lastIndex].isEmpty())
                        slashSplit = slashSplit.subList(0, slashSplit.lastIndex) // get rid of empty item in arraylist
                    splitFileList?.add(ArrayList(slashSplit))
                    allFiles.add(summary.key)
                }
                // Null on the last page; the loop stops on isTruncated, not on the token.
                val token = result.nextContinuationToken

                println("Next Continuation Token: $token")
                listObjectsV2Request.continuationToken=token

            } while (result.isTruncated)
        } catch (e: AmazonServiceException) {
            // Only AmazonServiceException is caught. The listing then stops and a toast is shown,
            // and splitFileList keeps whatever it held at the moment of the failure.
            e.printStackTrace()
            toastError("Unable to get project files, service failed to process request")
        }
    }

    /**
     * Builds one row per distinct folder or file at the current depth that passes the filters,
     * with folders first and each group sorted by the segment shown. With depth 3, filters [Proj,
     * Project Library] and keys .../Specs/a.pdf, .../Specs/b.pdf and .../index.pdf, the result is
     * the Specs folder row and then index.pdf.
     */
    fun getListItemsToShow() : ArrayList<ArrayList<String>> {
        val resultFiles = ArrayList<ArrayList<String>>()
        val resultFolders = HashSet<ArrayList<String>>()

        // add all folders and files for current depth
        splitFileList?.forEach {
            // A path exactly as long as the depth ends at this level and is a file or a folder
            // marker; paths shorter than the depth add nothing.
            if (it.size >= folderDepth && it.size == folderDepth && isFileName(it[folderDepth-1])) {
                if (listContainsFilters(it))
                    resultFiles.add(it)
            }
            else if (it.size >= folderDepth && it.size == folderDepth && isFolder(it[folderDepth-1])) {
                if (listContainsFilters(it))
                    resultFolders.add(it)
            }
            else if (it.size > folderDepth) {
                // A longer path contributes its segments down to this level, so the open folders
                // are in it. The HashSet merges duplicates because ArrayList equality compares
                // contents, so ten files under Specs give one Specs row.
                val result = ArrayList(it.subList(0, folderDepth))

                if (listContainsFilters(result))
                    resultFolders.add(result)
            }
        }

        // Folders are sorted by their name at this level; the HashSet itself has no order.
        var sortedFolders = ArrayList<ArrayList<String>>()
        if (resultFolders.isNotEmpty()) {
            sortedFolders = ArrayList(resultFolders)
            // If a folder list is too short to index, the folders keep their HashSet order.
            try {
                sortedFolders.sortWith(object : Comparator<ArrayList<String>> {
                    override fun compare(a: ArrayList<String>?, b: ArrayList<String>?): Int {
                        return a!![folderDepth - 1].compareTo(b!![folderDepth - 1])
                    }
                })
            } catch (e: IndexOutOfBoundsException) {
                log { "Unable to sort folders" }
            }
        }

        // Files are sorted the same way, by their name at this level.
        if (resultFiles.isNotEmpty()) resultFiles.sortWith(object : Comparator<ArrayList<String>> {
            override fun compare(a: ArrayList<String>?, b: ArrayList<String>?): Int {
                return a!![folderDepth - 1].compareTo(b!![folderDepth - 1])
            }
        })

        // Folders come before files, and the Back row is added later by the adapter.
        val result = ArrayList<ArrayList<String>>()
        result.addAll(sortedFolders)
        result.addAll(resultFiles)
        return result
    }

    /**
     * True when every opened folder name appears somewhere in the path, by membership and not by
     * position. With filters [Proj, Specs], [Proj, Project Library, Specs] passes and [Proj,
     * Project Library, Drawings] fails; with no filters every path passes.
     */
    private fun listContainsFilters(splitPath : ArrayList<String>) : Boolean {

        if (filters.isNotEmpty()) {
            var result = 0
            filters.forEach {
                // Each filter name is counted once, however often it appears in the path.
                if (splitPath.contains(it)) result += 1
            }
            return result == filters.size
        } else
            return true
    }

    /**
     * Anything that does not look like a file counts as a folder.
     */
    private fun isFolder(name: String) : Boolean = name.endsWith("/") || !isFileName(name)

    /**
     * Needs a "." with text right after the first one: "a.pdf" is a file, "a." and "Specs" are
     * not, and "Rev.2 Specs" is a file.
     */
    private fun isFileName(name: String) : Boolean  {
        return name.split(".").size >= 2 && name.split(".")[1].isNotEmpty()
    }

    /**
     * Needs the file form plus a case-insensitive ".pdf" ending.
     */
    private fun isPdf(name: String) : Boolean  {
        return isFileName(name) && name.endsWith(".pdf", ignoreCase = true)
    }
    /**
     * Needs the file form plus a case-insensitive ".jpg" ending, so "plan.JPG" matches.
     */
    private fun isJpg(name: String) : Boolean  {
        return isFileName(name) && name.endsWith(".jpg", ignoreCase = true)
    }

    /**
     * Looks only in the project directory by bare name; folder segments are not part of the local
     * path.
     */
    private fun fileExists(name: String) : Boolean {
        return storage.isFileExist(currentProjectDirForUser() + "/" + name)
    }

    /**
     * Has no upper bound; the depth grows by one with each folder opened.
     */
    fun incrementDepth() {
        folderDepth += 1
    }

    /**
     * Never goes below 2: 5 becomes 4, 2 stays 2 and 1 becomes 2.
     */
    private fun decrementDepth() {
        if (folderDepth > 2) folderDepth -= 1
        else if (folderDepth < 2) folderDepth = 2
    }

    /**
     * Deletes every file in the app's filesDir, not just the project directory.
     */
    private fun deleteAllFiles() {
        storage.getFiles(App.ctx.filesDir.toString()).forEach {
            storage.deleteFile(it.path)
        }
    }

    /**
     * Asks whatever adapter the files list holds at this point to redraw all its rows.
     */
    private fun updateAdapter(){
        requireView().findViewById<RecyclerView>(R.id.files_recycler_view)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Holds the latest yes/no dialog from askToGoToMyFiles, confirmDeleteDialog or
     * confirmDownload; each of them overwrites it.
     */
    private var kMostRecentDialog: AlertDialog? = null

    /**
     * Clears the reference after dismissing it, so a second call does nothing.
     */
    fun dismissDialog() {
        kMostRecentDialog?.dismiss()
        kMostRecentDialog = null
    }

    /**
     * Sets the ring to the rounded percentage instead of adding to it: 42.6 shows as 43. It does
     * nothing when the dialog or its progress view is absent.
     */
    fun incrementProgress(amount : Float){
        downloadDialog?.findViewById<DonutProgress>(R.id.file_download_progress)?.setProgress(round(amount).toInt())
    }
}
