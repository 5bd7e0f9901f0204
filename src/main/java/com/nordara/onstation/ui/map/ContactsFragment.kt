/*
 * Shows the people linked to one flag and its project, lets the user add project members to the
 * flag or remove them, and sends project invites by email or text. onViewCreated reads the flag
 * from the arguments, wires up the search box and invite buttons, and starts
 * getAllUsersRelevantToFlagAndProject. That method scans DynamoDB on a worker thread for active
 * flag users, project members and their profiles, then fills two adapters on the main thread.
 * Adding or removing a person saves a record and sends a local "saveFlagUser" broadcast, which
 * reloadContactsReceiver hears while the fragment is resumed and answers with a new load. A
 * loading flag shared by all instances lets only one load run at a time, and a call made meanwhile
 * is replayed when that load ends.
 */
package com.nordara.onstation.ui.map

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Telephony
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.MainActivity
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.ui.settings.SettingsFragment
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.getCurrentUserCachedDetails
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.e
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch

/**
 * Keeps the loaded lists as mutable sets and maps that the worker thread rebuilds and the adapters
 * read. The adapters are inner classes, so they reach these fields directly.
 */
class ContactsFragment : Fragment() {

    val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Latest search text. It is set on each keystroke and read by ProjectContactsAdapter.filter.
     */
    internal var kProjectContactsQuery: String? = null
    /**
     * Key of the shown flag, taken from the flag's createdDate, and -1 until the arguments are
     * parsed. It is sent as the numeric flagId in scans and written into new FlagUserAWS records.
     */
    internal var flagId = -1L
    /**
     * The flag parsed from the "flag" argument JSON. Its createdBy decides which in-chat row is
     * labeled Owner.
     */
    internal var kFlag: FlagModelAWS? = null
    private var projectCodeDialog: CodeDialog? = null
    private var thisFlagUser: FlagUserAWS? = null

    //in chat related users
    internal var flagUsers = hashSetOf<FlagUserAWS>()
    /**
     * Active users of this flag keyed by email, rebuilt on each load. setWhetherAdded checks it,
     * and the Remove button uses it to find the record to deactivate.
     */
    internal var flagUsersMap = hashMapOf<String, FlagUserAWS>()
    /**
     * Every flag user seen since this fragment was created, keyed by email. addProjectUsersToCache
     * only adds to it, so entries outlive the clearing done at the start of each load.
     */
    private var flagUsersMapCache = hashMapOf<String, FlagUserAWS>()
    /**
     * Profiles seen across loads, keyed by email and only ever added to. A contact row shows
     * "Added" only when its email is here and also in flagUsersMap.
     */
    private var projectUsersDetailsMapCache = hashMapOf<String, UserProfileAWS>()

    /**
     * Membership records for MapFragment.projectCode from the last load. Their emails decide which
     * profiles are kept.
     */
    internal var projectUsers = hashSetOf<UserProjectAWS>()
    /**
     * Profiles of project members and flag users from the last load. This is the source list
     * handed to ProjectContactsAdapter.
     */
    internal var projectContacts = hashSetOf<UserProfileAWS>()

    /**
     * The same profiles keyed by email. They label the in-chat rows and supply the profile behind
     * an Add tap.
     */
    internal var projectUserDetailsMap = hashMapOf<String, UserProfileAWS>()

    /**
     * Its executor runs the add and remove saves off the main thread.
     */
    internal val networkDispatcher = Dispatchers.IO

    // The app's DynamoDB mapper, for the scans and saves below.
    private val dynamoDBMapper get() = AWSClient.instance.getMapper()

    /**
     * Non-cancelable dialog shown during each load. Its title is changed through setDialogText.
     */
    internal var simpleContactsLoadingDialog: AlertDialog? = null

    //the first reload broadcast keeps the loading text instead of showing "Adding Contact"
    private var firstSetToLoadContacts: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    /**
     * The flag is parsed before the first load because the load filters by flagId. The dialog is
     * built before the load because the load shows it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log { "onViewCreated" }
        requireView().findViewById<OnStationCompoundButton>(R.id.back_to_chat).setOnClickListener {
            activity?.onBackPressed()
        }
        // Without a "flag" argument, kFlag and flagId keep their defaults.
        arguments?.let {
            val strFlag: String? = it.getString("flag")
            val flagType = object : TypeToken<FlagModelAWS>() {}.type
            kFlag = Gson().fromJson(strFlag, flagType)
            flagId = kFlag!!.createdDate
        }

        simpleContactsLoadingDialog =
            AlertDialog.Builder(requireActivity())
                .setCancelable(false)
                .setView(layoutInflater.inflate(R.layout.onstation_simple_dialog, null).apply {
                    findViewById<TextView>(R.id.onstation_simple_dialog_title).text = "Loading Contacts"
                }).create().apply {
                    // Gives the dialog window a tinted, see-through background instead of the
                    // default one.
                    val dialogDimColor = ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
                    window?.setBackgroundDrawable(ColorDrawable(dialogDimColor))
                }

        // Touching the contact list hides the keyboard and clears search focus, which brings the
        // bottom bar back. Returning false lets the list still scroll and receive clicks.
        requireView().findViewById<RecyclerView>(R.id.project_contacts_recyclerview)
            .setOnTouchListener { v, _ ->
                    val imm: InputMethodManager =
                        App.ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                    requireView().findViewById<SearchView>(R.id.project_contacts_search).clearFocus()
                    false
            }

        // Same keyboard hiding for the in-chat list, but search focus is left as it is.
        requireView().findViewById<RecyclerView>(R.id.in_chat_recyclerview)
            .setOnTouchListener { v, _ ->
                val imm: InputMethodManager =
                    App.ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                false
            }

        // Starts the first load. The dialog title already reads "Loading Contacts" from the
        // builder.
        getAllUsersRelevantToFlagAndProject()

        // The bottom bar is hidden while the search box has focus and shown again when it loses
        // focus.
        requireView().findViewById<SearchView>(R.id.project_contacts_search).setOnQueryTextFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus) {
                hideContactBottomView()
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.bottom_background).visibility =
                        View.VISIBLE
            }
        }

        requireView().findViewById<SearchView>(R.id.project_contacts_search)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submit refilters with the query already stored by onQueryTextChange, then drops
                // focus so the keyboard closes.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    requireView().findViewById<RecyclerView>(R.id.project_contacts_recyclerview).adapter?.let {
                        (it as ProjectContactsAdapter).filter()
                    }
                    requireView().findViewById<SearchView>(R.id.project_contacts_search).clearFocus()
                    return true
                }

                // Filters on every keystroke. The adapter is null until the first load sets it, so
                // typing before then only stores the query.
                override fun onQueryTextChange(newText: String?): Boolean {
                    kProjectContactsQuery = newText
                    requireView().findViewById<RecyclerView>(R.id.project_contacts_recyclerview).adapter?.let {
                        (it as ProjectContactsAdapter).filter()
                    }
                    return true
                }

            })

        // Set after the first load has started, so the first "saveFlagUser" broadcast keeps the
        // loading title.
        firstSetToLoadContacts = true

        setDialogText("Loading Contacts")

        // Email invite: draws the project number onto the invite image, saves it as a PNG, and
        // shares it with HTML text naming the sender, the project and its access code.
        requireView().findViewById<TextView>(R.id.email_invite)
            .setOnClickListener {
                val userAttributes =
                    TinyDB(App.ctx).getCurrentUserCachedDetails().attributes.attributes
                // The sender's name comes from the cached attributes of the signed-in user.
                val userFullName = userAttributes[SettingsFragment.KEY_FIRST_NAME] + " " + userAttributes[SettingsFragment.KEY_LAST_NAME]
                projectCodeDialog = CodeDialog(requireActivity(), 0)

                var kProject: Project? = null
                // The project code held by MapFragment is parsed as an Int. It is used both to
                // look up the project and as the number drawn on the image.
                val projectId = MapFragment.projectCode?.toInt()
                projectId?.let { pId ->
                    kProject = ProjectRepository(ProjectDao()).getProjectById(pId)
                }
                // Bitmaps decoded from resources are immutable, so a mutable ARGB_8888 copy is
                // needed before a Canvas can draw on it.
                val bitmap: Bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.projectinviteimage).copy(Bitmap.Config.ARGB_8888,true)
                val canvas = Canvas(bitmap)

                // Size and position scale with screen density. At density 2.0 the text is 200 px
                // tall and its baseline starts at (400, 650) in the bitmap.
                val scale: Float = this.resources.displayMetrics.density
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.BLACK
                // text size in pixels
                paint.textSize = 100 * scale
                paint.typeface = Typeface.DEFAULT_BOLD

                // draw the project id onto the invite image
                canvas.drawText(projectId.toString(), 200f * scale, 325f * scale, paint)

                // The file sits in the app's first external media directory and is rewritten on
                // each invite. createNewFile does nothing if the file exists, and FileOutputStream
                // truncates it before writing.
                val mediaImage = App.ctx.externalMediaDirs[0]
                val mediaImageFile = File(mediaImage, "projectinviteimage.png")
                mediaImageFile.createNewFile()

                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
                val bitmapdata = stream.toByteArray()

                val fos = FileOutputStream(mediaImageFile)
                fos.write(bitmapdata)

                fos.flush()
                fos.close()

                // The image travels as a content URI so the receiving app can read it.
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,  "OnStation Flag Invite")
                shareIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml("Hello! <br><br>"+
                                "<b>$userFullName</b> has shared no cost access to OnStation for project <b>${kProject!!.fullName}</b>. <br><br>" +
                                "OnStation provides instant jobsite location, displays design layers on the project map, access to project plans and organizes your work chats by location! <br><br>" +
                                "Click the below to download app, create an account and gain access to the project by entering the project access code. <br><br>"+
                                "Apple App Store: <br> https://apps.apple.com/us/app/onstation/idAPP_STORE_ID <br><br>" +
                                "Google Play Store: <br> https://play.google.com/store/apps/details?id=com.nordara.onstation&hl=en_US <br><br>"+
                                "<b>${kProject!!.fullName}</b> access code is: <b>${kProject!!.code}</b>. <br><br>" +
                                "Visit www.invite.example/invite to learn more. <br><br>" +
                                "Enjoy Using OnStation! <br><br>"
                ))
                // getUriForFile needs an authority that matches a FileProvider the app declares.
                // Here that authority is the package name plus ".fileprovider".
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(App.ctx, App.ctx.packageName + ".fileprovider", mediaImageFile)
                )
                shareIntent.type = "text/html"
                // Pins the share to one package while still going through a chooser titled "Send
                // mail".
                shareIntent.setPackage("com.google.android.gm")

                startActivity(Intent.createChooser(shareIntent, "Send mail"))

                //analytics
                val tinyDB = TinyDB(App.ctx)
                // An "Invites Sent" analytics event is recorded only when a nonblank organization
                // name is stored. Otherwise nothing is sent.
                val cognitoId = tinyDB.getString(getString(R.string.logged_in_user))
                val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
                val organizationResult = SharedPrefUtils.getStringData(activity, "organizationName")
                if(organizationResult == null || organizationResult.isBlank()) {
                } else {
                    val event: AnalyticsEvent =
                        AnalyticsEvent.builder()
                            .name("Invites Sent")
                            .addProperty("Project Name", projectName)
                            .addProperty("Company", organizationResult)
                            .addProperty("User Email", cognitoId)
                            .build()
                    log { "Recording analytics event ${event.name}" }
                    Amplify.Analytics.recordEvent(event)
                    log { "Recorded analytics event ${event.name}" }
                }
            }

        // Text invite: the same image as the email path, plus a plain-text body with CRLF line
        // breaks, sent to the default SMS app.
        requireView().findViewById<TextView>(R.id.text_invite)
            .setOnClickListener {
                val userAttributes =
                    TinyDB(App.ctx).getCurrentUserCachedDetails().attributes.attributes
                val userFullName = userAttributes[SettingsFragment.KEY_FIRST_NAME] + " " + userAttributes[SettingsFragment.KEY_LAST_NAME]
                projectCodeDialog = CodeDialog(requireActivity(), 0)

                val projectId = MapFragment.projectCode?.toInt()
                // The project lookup yields null when projectCode is null.
                var kProject: Project? = projectId?.let { pId ->
                    ProjectRepository(ProjectDao()).getProjectById(pId)
                }

                val sharingResultText = "Hello!"+
                        "\r\n\r\n" +
                        "$userFullName has shared no cost access to OnStation for project ${kProject!!.fullName}."+
                        "\r\n\r\n" +
                        "OnStation provides instant jobsite location, displays design layers on the project map, access to project plans and organizes your work chats by location! Click the below to download app, create an account and gain access to the project by entering the project access code. " +
                        "\nApple App Store:  \n" +
                        "\nhttps://apps.apple.com/us/app/onstation/idAPP_STORE_ID \n" +
                        "Google Play Store: \n" +
                        "\n" +
                        "https://play.google.com/store/apps/details?id=com.nordara.onstation&hl=en_US\n" +
                        "\n" +
                        kProject!!.fullName +" access code is: " + " ${kProject!!.code}" +
                        "\r\n\r\n"+
                        "Visit www.invite.example invite to learn more." +
                        "\r\n\r\n" +
                        "Enjoy Using OnStation!"

                val bitmap: Bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.projectinviteimage).copy(Bitmap.Config.ARGB_8888,true)
                val canvas = Canvas(bitmap)

                val scale: Float = this.resources.displayMetrics.density
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.BLACK
                // text size in pixels
                paint.textSize = 100 * scale
                paint.typeface = Typeface.DEFAULT_BOLD

                // draw the project id onto the invite image
                canvas.drawText(projectId!!.toString(), 200f * scale, 325f * scale, paint)

                val mediaImage = App.ctx.externalMediaDirs[0]
                val mediaImageFile = File(mediaImage, "projectinviteimage.png")
                mediaImageFile.createNewFile()

                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
                val bitmapdata = stream.toByteArray()

                val fos = FileOutputStream(mediaImageFile)
                fos.write(bitmapdata)

                fos.flush()
                fos.close()

                // getDefaultSmsPackage returns null when no default SMS app is set, which leads to
                // the "No default SMS app found." toast below.
                val defaultSmsPackageName: String? = Telephony.Sms.getDefaultSmsPackage(App.ctx)

                // Create an intent to send the SMS
                val sendIntent = Intent(Intent.ACTION_SEND).apply {

                    // Attaches the image as a content URI and adds the text twice: EXTRA_TEXT for
                    // share targets and "sms_body" for messaging apps that read that key.
                    putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(App.ctx, App.ctx.packageName + ".fileprovider", mediaImageFile)
                    )

                    putExtra(Intent.EXTRA_TEXT, sharingResultText)
                    type = "image/png"
                    putExtra("sms_body", sharingResultText)
                }

                // Start the default SMS app, if there is one
                defaultSmsPackageName?.let { smsPackageName ->
                    sendIntent.setPackage(smsPackageName)
                    // The default SMS app may not accept ACTION_SEND with this type. In that case
                    // ActivityNotFoundException is logged and shown as a toast instead of ending
                    // the app.
                    try {
                        activity?.startActivity(sendIntent)
                    } catch (exception: ActivityNotFoundException) {
                        e(ActivityNotFoundError(exception))
                        toastError("Unable to open SMS app.")
                    }
                } ?: toastError("No default SMS app found.")

                //analytics
                val tinyDB = TinyDB(App.ctx)
                // Same "Invites Sent" analytics gate as the email path: no event without a
                // nonblank organization name.
                val cognitoId = tinyDB.getString(getString(R.string.logged_in_user))
                val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
                val organizationResult = SharedPrefUtils.getStringData(activity, "organizationName")
                if(organizationResult == null || organizationResult.isBlank()) {
                } else {
                    val event: AnalyticsEvent =
                        AnalyticsEvent.builder()
                            .name("Invites Sent")
                            .addProperty("Project Name", projectName)
                            .addProperty("Company", organizationResult)
                            .addProperty("User Email", cognitoId)
                            .build()
                    log { "Recording analytics event ${event.name}" }
                    Amplify.Analytics.recordEvent(event)
                    log { "Recorded analytics event ${event.name}" }
                }
            }
    }

    /**
     * Called when the search box gains focus, to free screen space for the list.
     */
    private fun hideContactBottomView() {
        requireView().findViewById<ConstraintLayout>(R.id.bottom_background).visibility =
                View.GONE
    }

    private val defaultDispatcher = Dispatchers.Default
    /**
     * Main-thread scope that the worker thread uses to touch views and the dialog.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    //reloads the contacts whenever a flag user is saved
    val reloadContactsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only "saveFlagUser" is handled, and each one reloads every list. The first one after
        // onViewCreated keeps the dialog title; later ones switch it to "Adding Contact" for the
        // reload they start.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "saveFlagUser" -> {
                    log { "saveFlagUser received" }
                    if(firstSetToLoadContacts) {
                        firstSetToLoadContacts = false
                    } else {
                        setDialogText("Adding Contact")
                    }
                    getAllUsersRelevantToFlagAndProject()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause. Saves broadcast while the fragment is
        // paused therefore start no reload here.
        LocalBroadcastManager.getInstance(App.ctx)
                .registerReceiver(reloadContactsReceiver, IntentFilter("saveFlagUser"))
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so the receiver is only ever registered while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(reloadContactsReceiver)
    }

    /**
     * Loads the active flag users, the project members and their profiles, then rebuilds both
     * adapters. The guard reads the process-wide isLoading flag. A call made during a load stores
     * this fragment as reloadPending and returns, so several calls collapse into one later reload,
     * and only the last fragment to ask is kept.
     */
    internal fun getAllUsersRelevantToFlagAndProject() {
        if(isLoading) { reloadPending = this; return }
        isLoading = true
        // The dialog is shown on the main thread, since this launch is queued rather than run
        // inline.
        uiScope.launch{
            simpleContactsLoadingDialog?.show()
            (activity as MainActivity?)?.setDialog75PercentWidth(simpleContactsLoadingDialog)

        }
        try {
            // thread(true) starts a plain thread at once. The three scans run here in order
            // because the profile filter needs the emails from the first two.
            thread(true) {
                try {
                    // Moves the previous load's users into the caches before emptying the per-load
                    // collections.
                    clearData()

                    //active users of this flag
                    val flagUsersEav = hashMapOf<String, AttributeValue>()
                    // flagId is stored as a number, so it is sent with withN. projectCode below is
                    // a string and uses withS.
                    flagUsersEav[":flagId"] = AttributeValue().withN(flagId.toString())
                    dynamoDBMapper.scan(FlagUserAWS::class.java, DynamoDBScanExpression()
                            .withFilterExpression("flagId = :flagId")
                            .withExpressionAttributeValues(flagUsersEav))
                        .forEach { flagUser ->
                            val email = flagUser?.email
                            // Keeps only records with an email and active set. Users removed
                            // through the Remove button are saved with active false, so they drop
                            // out here.
                            if (flagUser != null && email != null && flagUser.active) {
                                flagUsers.add(flagUser)
                                flagUsersMap[email] = flagUser
                            }
                        }

                    //users of the current project
                    MapFragment.projectCode?.let { projectCode ->
                        val projectUsersEav = hashMapOf<String, AttributeValue>()
                        projectUsersEav[":projectCode"] = AttributeValue().withS(projectCode)
                        dynamoDBMapper.scan(UserProjectAWS::class.java, DynamoDBScanExpression()
                                .withFilterExpression("projectCode = :projectCode")
                                .withExpressionAttributeValues(projectUsersEav))
                            .forEach { projectUser -> projectUser?.let { projectUsers.add(it) } }
                    }

                    //profiles of everyone in the project or in this flag
                    val relevantEmails = hashSetOf<String>()
                    // relevantEmails is the union of project member emails and active flag user
                    // emails. For example, members {a, b} and flag users {b, c} give {a, b, c}, so
                    // c's profile appears even if c is not a project member.
                    projectUsers.forEach { projectUser -> projectUser.email?.let { relevantEmails.add(it) } }
                    relevantEmails.addAll(flagUsersMap.keys)
                    // Scans the whole profile table with no filter and matches emails on the
                    // client.
                    dynamoDBMapper.scan(UserProfileAWS::class.java, DynamoDBScanExpression())
                        .forEach { profile ->
                            val email = profile?.email
                            if (profile != null && email != null && relevantEmails.contains(email)) {
                                projectUserDetailsMap[email] = profile
                                projectContacts.add(profile)
                            }
                        }
                    // Copies the new results into the caches that setWhetherAdded reads.
                    addProjectUsersToCache()

                    // Adapters are swapped and the busy flag is cleared on the main thread. view
                    // is null if the fragment lost its view in the meantime, so each assignment is
                    // null-safe.
                    uiScope.launch {
                        view?.findViewById<RecyclerView>(R.id.in_chat_recyclerview)?.adapter =
                            FlagUserAdapter(flagUsers.toList())
                        view?.findViewById<RecyclerView>(R.id.project_contacts_recyclerview)?.adapter =
                            ProjectContactsAdapter(projectContacts.toList())
                        simpleContactsLoadingDialog?.dismiss()
                        isLoading = false
                        // A waiting request runs only if its fragment still has a view.
                        // reloadPending is cleared first so the load it starts can record a new
                        // pending request.
                        reloadPending?.let { reloadPending = null; if (it.view != null) it.getAllUsersRelevantToFlagAndProject() }
                    }
                } catch (exception: Exception) {
                    // A failed scan logs the error, closes the dialog and shows a toast. It still
                    // releases the busy flag and replays any pending reload.
                    e(ContactsLoadError(exception))
                    uiScope.launch {
                        simpleContactsLoadingDialog?.dismiss()
                        toastError("Unable to load contacts.")
                        isLoading = false
                        reloadPending?.let { reloadPending = null; if (it.view != null) it.getAllUsersRelevantToFlagAndProject() }
                    }
                }
            }

        } catch (exception: Exception) {
            // This outer catch only sees a failure to start the thread. It closes the dialog and
            // releases the busy flag.
            e(ContactsLoadError(exception))
            log { "Unable to load contacts" }
            uiScope.launch{
                simpleContactsLoadingDialog?.dismiss()
                isLoading = false
            }
        }
    }

    /**
     * Adds entries from the current load to the caches, keyed by email. An email already cached
     * keeps its first record. For example, if a's profile was cached with organization X and a
     * later load brings Y, the cache still holds X.
     */
    internal fun addProjectUsersToCache() {
        projectUserDetailsMap.values.forEach {
            val email = it.email
            if(email != null && !projectUsersDetailsMapCache.containsKey(email)) {
                projectUsersDetailsMapCache[email] = it
            }
        }
        flagUsersMap.values.forEach {
            val email = it.email
            if(email != null && !flagUsersMapCache.containsKey(email)) {
                flagUsersMapCache[email] = it

            }
        }
    }

    /**
     * Runs at the start of each load on the worker thread. The caches are left untouched, so the
     * Added state remembers people from earlier loads.
     */
    internal fun clearData() {
        addProjectUsersToCache()
        flagUsers.clear()
        flagUsersMap.clear()
        projectUsers.clear()
        projectContacts.clear()
        projectUserDetailsMap.clear()
    }

    /**
     * Changes the loading dialog's title. Both lookups are null-safe, so a missing dialog or title
     * view is simply skipped.
     */
    internal fun setDialogText(text: String) {
        log { "setDialogText: $text" }
        simpleContactsLoadingDialog?.findViewById<TextView>(R.id.onstation_simple_dialog_title)?.text = text
    }

    /**
     * Lists project contacts with an Add button. filteredList starts as a copy of all profiles,
     * filter() rebuilds it from kProjectContactsQuery, and the adapter itself is the click
     * listener for Add.
     */
    inner class ProjectContactsAdapter(val allProfiles: List<UserProfileAWS>) : RecyclerView.Adapter<ProjectContactsAdapter.VH>(), View.OnClickListener {
        internal val fragment get() = this@ContactsFragment
        private var filteredList = ArrayList(allProfiles)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectContactsAdapter.VH {
            return VH(parent.inflate(R.layout.recyclerview_item_in_project_user))
        }

        override fun getItemCount(): Int {
            return filteredList.size
        }

        /**
         * Case-insensitive substring match on "First Last ( Title )" using the trimmed query,
         * lowercased in the default locale. For example, " eng " matches a profile titled
         * "Engineer". A blank query shows everyone.
         */
        fun filter() {
            filteredList.clear()
            //TODO OPT FILTER OUT FLAG USERS FROM BEING SHOWN OPTION (used by flag marked as inactive or whatever)
            kProjectContactsQuery?.let {
                if(it.trim().isEmpty()) {
                    filteredList.addAll(allProfiles)
                } else {
                    it.trim().lowercase(Locale.getDefault()).let { query ->
                        allProfiles.indices.forEach { index ->
                            val allProfilesString = allProfiles[index].firstName + " " + allProfiles[index].lastName + " ( " + allProfiles[index].jobTitle + " )"
                            if (allProfilesString.lowercase(Locale.getDefault()).contains(query)) {
                                filteredList.add(allProfiles[index])
                            }
                        }
                    }
                }

            }
            notifyDataSetChanged()
        }

        /**
         * Listener, tag and Added state are set in this order because setWhetherAdded overrides
         * the listener and colors set by setOnClickListener. Recycled rows therefore lose any
         * Added look left over from an earlier position.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            if(filteredList.isEmpty()) {
                holder.setViewGone()
            } else {
                holder.setViewVisible()
                val user = filteredList[position]
                holder.setNameAndTitle(user.firstName + " " + user.lastName + " ( " + user.jobTitle + " )")
                holder.apply { user.organization?.let { setOrganization(it) } }
                holder.setOnClickListener(this);
                // The email tag is how onClick finds which profile was tapped.
                holder.setTag(user.email)
                holder.setWhetherAdded(user.email)
            }
        }

        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {
            fun setNameAndTitle(text: String) {
                view.findViewById<TextView>(R.id.user_info).text = text
            }

            /**
             * A blank organization is shown as "N/A".
             */
            fun setOrganization(company: String) {
                view.findViewById<TextView>(R.id.user_info_company).text = if(company.trim().isEmpty()) {"N/A"} else {company}
            }

            fun setOnClickListener(listener: View.OnClickListener) {
                view.findViewById<TextView>(R.id.user_action).apply {
                    setOnClickListener(listener)
                    setTextColor(ActivityCompat.getColorStateList(App.ctx, R.color.text_color_black_state_pressed))
                }
            }

            fun setTag(email: String?) {
                view.findViewById<TextView>(R.id.user_action).tag = email
            }

            fun setViewGone() {
                view.visibility = View.GONE
            }

            fun setViewVisible() {
                view.visibility = View.VISIBLE
            }

            /**
             * A row shows Added only when the person's profile is cached and they are an active
             * flag user in the current load. Added rows are disabled with no listener; other rows
             * are re-enabled with this adapter as the listener. A null email leaves the row as
             * setOnClickListener left it.
             */
            fun setWhetherAdded(email: String?) {
                if (email != null) {
                    if (projectUsersDetailsMapCache.containsKey(email) && flagUsersMap.containsKey(email)) {
                        view.findViewById<TextView>(R.id.user_action).apply {
                            text = "Added"
                            setOnClickListener(null)
                            isEnabled = false
                            background = ContextCompat.getDrawable(
                                    App.ctx,
                                    R.drawable.outline_added_button_touch_reaction
                            )
                            setTextColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))
                        }
                    } else {
                        view.findViewById<TextView>(R.id.user_action).apply {
                            isEnabled = true
                            text = "Add"
                            background = ContextCompat.getDrawable(
                                    App.ctx,
                                    R.drawable.outline_onstation_green_button_small
                            )
                            setTextColor(ContextCompat.getColor(App.ctx, R.color.black))
                            setOnClickListener(this@ProjectContactsAdapter)
                        }
                    }
                }
            }
        }

        /**
         * Tapping Add finds the profile by the row's email tag, rescans the profile table for that
         * email in the background, and saves a new active FlagUserAWS for this flag. The broadcast
         * that follows reloads the lists through reloadContactsReceiver.
         */
        override fun onClick(v: View?) {
            val email = v?.tag as String
            var newUser = projectUserDetailsMap[email]

            // Read once, so the new record's flagUserId string and createdDate carry the same
            // millisecond value.
            var currentDate = System.currentTimeMillis()
            newUser?.let {
                newUser!!.email?.let {
                    val keyExpressionToFindExistingUserMap = HashMap<String, AttributeValue>()
                    keyExpressionToFindExistingUserMap.put(":email", AttributeValue().withS(it))

                    val queryExpression = DynamoDBScanExpression()
                        .withFilterExpression("email = :email")
                        .withExpressionAttributeValues(keyExpressionToFindExistingUserMap)

                    // The executor runs the scan and the save on the IO dispatcher's threads. If
                    // no profile matches, nothing is saved and no broadcast is sent.
                    networkDispatcher.asExecutor().execute {
                        dynamoDBMapper.scan(UserProfileAWS::class.java, queryExpression).firstOrNull()?.let { profile ->
                            dynamoDBMapper.save(FlagUserAWS().apply {
                                flagUserId = currentDate.toString()
                                this.email = profile.email!!
                                this.flagId = this@ContactsFragment.flagId
                                active = true
                                createdDate = currentDate
                            })
                            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("saveFlagUser"))
                        }
                    }
                }
            }

            //analytics flag shared
            val cognitoId = TinyDB(App.ctx).getString(getString(R.string.logged_in_user))
            // The "Flag Shared" event is recorded at tap time, whether or not the background save
            // succeeds. As with invites, it is recorded only when a nonblank organization name is
            // stored.
            val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
            val organizationResult = SharedPrefUtils.getStringData(activity, "organizationName")
            if(organizationResult == null || organizationResult.isBlank()) {
            } else {
                val event: AnalyticsEvent =
                    AnalyticsEvent.builder()
                        .name("Flag Shared")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", organizationResult)
                        .addProperty("User Email", cognitoId)
                        .build()
                log { "Recording analytics event ${event.name}" }
                Amplify.Analytics.recordEvent(event)
                log { "Recorded analytics event ${event.name}" }
            }
        }

        private fun updateLastChatMsgTime(): Job {
            return GlobalScope.launch {
                updateLastChatMsgTime(this@ProjectContactsAdapter)
            }
        }
    }

    /**
     * Lists the flag's active users. Each row shows the person's profile and either an Owner label
     * or a Remove button.
     */
    inner class FlagUserAdapter(val list: List<FlagUserAWS>) : RecyclerView.Adapter<ContactsFragment.FlagUserAdapter.VH>() {
        internal val fragment get() = this@ContactsFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsFragment.FlagUserAdapter.VH {
            return VH(parent.inflate(R.layout.recyclerview_item_in_chat_user))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            var user = list[position]
            holder.setText(user.email)
            holder.setIfOwner(user.email)
        }

        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {
            internal val adapter get() = this@FlagUserAdapter
            var allInfo: String = ""

            /**
             * The profile is looked up in projectUserDetailsMap by email. allInfo holds the label
             * text followed by the organization.
             */
            fun setText(email: String) {
                var user = projectUserDetailsMap[email]
                var userInfoText = user?.firstName + " " + user?.lastName + " ( " + user?.jobTitle +  " )"
                allInfo = userInfoText + " " + user?.organization
                view.findViewById<TextView>(R.id.user_info).text = userInfoText
                user?.organization?.let {
                    view.findViewById<TextView>(R.id.user_info_company).text = if(it.trim().isEmpty()) {"N/A"} else {it}
                }
            }

            /**
             * The row whose email equals the flag's createdBy is labeled Owner and gets no
             * listener here. On any other row, Remove marks the record inactive in the background,
             * saves it and broadcasts. The reload then drops that person, because loads keep only
             * active flag users.
             */
            fun setIfOwner(email: String) {
                view.findViewById<TextView>(R.id.user_action).apply {
                    if (email == kFlag!!.createdBy) {
                        text = "Owner"
                    } else {
                        text = "Remove"
                        background = ActivityCompat.getDrawable(App.ctx, R.drawable.outline_delete_button_filled)
                        setTextColor(ActivityCompat.getColorStateList(App.ctx, R.color.text_color_black_state_pressed))
                        setOnClickListener {
                            networkDispatcher.asExecutor().execute {
                                // Looks up the record from the latest load. If a reload has
                                // cleared the map in the meantime, the tap does nothing.
                                flagUsersMap[email]?.let { flagUser ->
                                    flagUser.active = false
                                    dynamoDBMapper.save(flagUser)
                                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("saveFlagUser"))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        val TAG = "Contacts Fragment"
        /**
         * Kept in the companion, so the busy state is shared by every instance of this fragment in
         * the process. A new instance cannot load while an old one is loading; it waits as
         * reloadPending instead.
         */
        private val LOADING = AtomicBoolean(false)
        // The fragment whose load came while another ran (a contact added, a new screen); it
        // loads once that one ends.
        private var reloadPending: ContactsFragment? = null

        /**
         * Reads and writes the atomic flag. getAllUsersRelevantToFlagAndProject checks and then
         * sets it in two separate steps, and all of its callers shown here run on the main thread.
         */
        var isLoading: Boolean
            get() = LOADING.get()
            set(loading) = LOADING.set(loading)
    }

}
