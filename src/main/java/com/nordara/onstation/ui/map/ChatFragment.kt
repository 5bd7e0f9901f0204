/*
 * Shows the chat for one flag and keeps it in step with a PubNub channel. onCreate reads the
 * channel, flag, users and flagUser arguments and gets the activity-scoped ChatViewModel.
 * onViewCreated builds the progress dialogs and ChatAdapter and wires the buttons. onResume
 * registers broadcast receivers, loads history and starts the flag-user lookup; onPause records
 * last-seen and unregisters them. Live messages go through handleNewMessage into the shared
 * mMessages set that feeds the adapter. Photos and videos come back through onActivityResult and
 * are sent by the photo and video jobs, while profile lookups run as DynamoDB scans on IO threads
 * and post their results to the main thread.
 */
package com.nordara.onstation.ui.map

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.getCurrentUserCachedDetails
import com.nordara.onstation.id
import com.nordara.onstation.isThisCurrentUser
import com.nordara.onstation.log
import com.nordara.onstation.e
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.ui.settings.SettingsFragment
import com.nordara.onstation.views.ChatAdapter
import com.nordara.onstation.views.EmptyView
import com.nordara.onstation.views.MessageComposer
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.views.ParentFragment
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNOperationType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import com.snatik.storage.Storage

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

/**
 * ParentFragment supplies hostActivity and calls the provideListener, onReady and setViewBehaviour
 * hooks. provideListener unwraps mPubNubListener with !!, so it throws if it is called before
 * onReady has run initListener. setViewBehaviour(false) subscribes to the channel whose messages
 * that listener handles.
 */
@SuppressLint("WrongConstant")
class ChatFragment : ParentFragment(), MessageComposer.Listener {
    /**
     * These companion values belong to the class, not to one screen, so every ChatFragment
     * instance reads and overwrites the same three last-message fields.
     */
    companion object {
        val TAG = "ChatFragment"
        /**
         * CAMERA_CODE and VIDEO_CODE are permission request codes, matched in
         * onRequestPermissionsResult. They are separate from the REQUEST_TAKE_* codes used for
         * activity results.
         */
        val CAMERA_CODE = 100
        val VIDEO_CODE = 200
        /**
         * Bundle key set to true in every navigation to the photo editor from this screen.
         */
        val NAVIGATED_FROM_CHAT_FRAGMENT = "navigated_from_chat_fragment"
        /**
         * Written by handleNewMessage for each incoming message on this fragment's channel. They
         * are then passed at once to updateMessage for the Messages list entry.
         */
        var lastMessageInChat: String? = null
        var lastMessageTime: String? = null
        var lastMessageType: String? = ""
    }

    /**
     * Prefix of each push notification title, for example "New chat on flag - " followed by the
     * flag title.
     */
    private val titlePrefix = "New chat on flag - "
    /**
     * Obtained from the activity's ViewModelProvider, so currentPhotoPath, currentPhotoUri,
     * currentPhotoUuid and usePhotoJustTaken survive this fragment's trips to the camera, gallery
     * and photo editor.
     */
    internal lateinit var chatViewModel: ChatViewModel
    /**
     * A LinkedHashSet keeps arrival order and drops a message equal to one already held. Re-adding
     * an existing message leaves its position unchanged. PubNub and history callbacks on other
     * threads change it, so every use holds its lock.
     */
    internal var mMessages: LinkedHashSet<Message> = kotlin.collections.LinkedHashSet()
    internal var mMessagesIncludingDates: List<Message>? = emptyList()
    /**
     * Built by initListener in onReady and returned by provideListener.
     */
    private var mPubNubListener: SubscribeCallback? = null
    internal var channel: String = ""
    internal var kFlag: FlagModelAWS? = null
    /**
     * The flag's createdDate once the "flag" argument is parsed; -1 if there is no flag argument.
     */
    private var flagId: Long = -1
    private var thisUser: UserProfileAWS? = null
    /**
     * Profiles keyed by email, first filled from the "users" argument. ChatAdapter is built with
     * this map and sendNotification iterates it, which is why getEachProfileForChatroom refills it
     * rather than assigning a new map.
     */
    private val userDetailsForMessages = HashMap<String, UserProfileAWS>()
    /**
     * Filled by getUserProfilesForEachFlagUser with each found profile, keyed by that profile's
     * email.
     */
    private var allUsersOnFlagDetails: HashMap<String, UserProfileAWS> = HashMap()
    private var downloadingDialog: AlertDialog? = null
    internal var uploadingDialog: AlertDialog? = null
    /**
     * File path resolved from the MediaStore DATA column for a gallery pick.
     */
    private var picturePath: String? = null
    /**
     * True while the users header is expanded; the chevron's click listener flips it.
     */
    private var expandedUsersString = false
    internal var mChatAdapter: ChatAdapter? = null
    internal var thisFlagUser: FlagUserAWS? = null
    // The photo being sent and the marker file named after it (see SendPhotoMessage).
    internal val photoUri: Uri? get() = chatViewModel.currentPhotoUri
    internal var dirtyMarkerFile: File? = null
    private lateinit var mapViewModel: MapViewModel
    /**
     * Request codes for startActivityForResult, each matched in onActivityResult. The permission
     * path and the broadcast path reuse them, so all routes to a capture end in the same branch.
     */
    private val REQUEST_TAKE_PHOTO = 1
    private val REQUEST_TAKE_VIDEO = 2
    private val SELECT_IMAGE = 3

    internal val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * Coroutines launched in uiScope run on the main thread. That is why updateUsersHeader and the
     * send jobs launched through it may touch views.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val networkDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * This receiver listens for the "show" and "dismiss" actions, which show / dismiss
     * the download progress dialog.
     */
    private val showDialogReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            // The dialog exists only after onViewCreated. Before that, the safe calls make both
            // actions do nothing.
            when (intent?.action) {
                "show" -> {
                    downloadingDialog?.show()
                    // The width is set again after show, through MainActivity's helper.
                    activity?.let { (activity as MainActivity).setDialog50PercentWidth(downloadingDialog) }
                }
                "dismiss" -> {
                    downloadingDialog?.dismiss()
                }
            }
        }
    }

    /**
     * This receiver listens for the "allowedCamera" and "allowedVideo" actions and
     * starts the matching photo or video capture.
     */
    private val cameraPermissionsReceiver = object : BroadcastReceiver() {
        // These launch with the same request codes as the direct launches, so onActivityResult
        // handles both paths the same way. The photo goes through dispatchTakePictureIntent, which
        // gives the camera the file to write.
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            when (intent?.action) {
                "allowedCamera" -> {
                    dispatchTakePictureIntent()
                }
                "allowedVideo" -> {
                    // Unlike the video button, no EXTRA_VIDEO_QUALITY is set here, so the camera
                    // app's default quality applies.
                    val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    startActivityForResult(cameraIntent, REQUEST_TAKE_VIDEO)
                }
            }
        }
    }

    override fun provideLayoutResourceId(): Int = R.layout.fragment_chat

    override fun provideListener(): SubscribeCallback { return this.mPubNubListener!! }

    /**
     * Each argument is optional. A missing key leaves its field at the default declared above: an
     * empty channel, a null flag, an empty profile map and a null flag user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            getString("channel")?.let { channel = it }

            getString("flag")?.let {
                // The flag argument is JSON. Its createdDate becomes flagId, and kFlag.id() is
                // used for the DynamoDB lookups and notifications.
                kFlag = Gson().fromJson<Any>(it, object : TypeToken<FlagModelAWS>() {}.type) as FlagModelAWS
                flagId = kFlag!!.createdDate
            }

            // "users" is a JSON object mapping email to profile. Gson reads it as a LinkedTreeMap,
            // and its entries replace whatever the map held.
            getString("users")?.let {
                val allArguments = Gson().fromJson<Any>(
                    it,
                    object : TypeToken<LinkedTreeMap<String, UserProfileAWS>>() {}.type
                ) as LinkedTreeMap<String, UserProfileAWS>
                userDetailsForMessages.clear()
                userDetailsForMessages.putAll(allArguments)
                val thisTinyDB = TinyDB(App.ctx)
                val thisUserCachedDetails = thisTinyDB.getCurrentUserCachedDetails()
                // The signed-in user's email comes from the TinyDB cache. It is the key used to
                // find this user's own profile among the passed users.
                val thisUserEmail = thisUserCachedDetails.attributes.attributes[SettingsFragment.KEY_EMAIL]
                // thisUser stays null when the cached email is not a key in "users", until the
                // chat's own history names the user (getEachProfileForChatroom).
                thisUser = userDetailsForMessages[thisUserEmail]
            }

            getString("flagUser")?.let {
                // An empty "flagUser" string leaves thisFlagUser null. That turns off the Messages
                // list update in handleNewMessage and the last-seen update in onPause.
                if (it.isNotEmpty()) {
                    thisFlagUser = Gson().fromJson<Any>(it, object : TypeToken<FlagUserAWS>() {}.type) as FlagUserAWS
                }
            }

        }

        // activity!! throws if the fragment is not attached. It is attached by the time onCreate
        // runs.
        chatViewModel = ViewModelProvider(activity!!).get(ChatViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the same layout that provideLayoutResourceId reports.
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onReady() {
        // The PubNub callback must exist before provideListener is asked for it.
        initListener()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The uploading dialog cannot be cancelled by the user, so it stays up until code
        // dismisses it. Clearing the two window flags lets its window take focus.
        val dialogViewUploading = layoutInflater.inflate(R.layout.onstation_simple_dialog, null)
        dialogViewUploading.findViewById<TextView>(R.id.onstation_simple_dialog_title)
            .setText("Uploading...")
        uploadingDialog = AlertDialog.Builder(context!!)
            .setCancelable(false)
            .setView(dialogViewUploading)
            .create()
        uploadingDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        uploadingDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        uploadingDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    App.ctx,
                    R.color.black_with_transparency
                )
            )
        )
        (activity as MainActivity).setDialog50PercentWidth(uploadingDialog)

        // Built the same way as the uploading dialog. It is shown and dismissed only through the
        // "show" and "dismiss" broadcasts handled by showDialogReceiver.
        val dialogViewDownload = layoutInflater.inflate(R.layout.onstation_simple_dialog, null)
        dialogViewDownload.findViewById<TextView>(R.id.onstation_simple_dialog_title)
            .setText("Downloading...")
        downloadingDialog = AlertDialog.Builder(context!!)
            .setCancelable(false)
            .setView(dialogViewDownload)
            .create()
        downloadingDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        downloadingDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        downloadingDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    App.ctx,
                    R.color.black_with_transparency
                )
            )
        )
        (activity as MainActivity).setDialog50PercentWidth(downloadingDialog)

        // The adapter gets the profile map and this fragment. The recycler view is then given a
        // vertical LinearLayoutManager and a scroll listener that closes the keyboard.
        mChatAdapter = ChatAdapter(userDetailsForMessages, true, this)
        requireView().findViewById<RecyclerView>(R.id.chat_recycler_view).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.chat_recycler_view).adapter = mChatAdapter
        requireView().findViewById<RecyclerView>(R.id.chat_recycler_view).addOnScrollListener(UserScrollListener())
        requireView().findViewById<TextView>(R.id.flag_title).text = kFlag?.title
        // A pull to refresh reloads history through fetchAllMessages. That call returns at once
        // while another history load is still marked as loading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.chat_swipe).setOnRefreshListener {
            log { "[2021-03-26 08:10:35] 🙌The user has just refreshed!🙌" }
            fetchAllMessages()
        }

        // navFromMessages!! throws if it is null. When it is true, the button reads "Chat" and the
        // flag is reset, so the next entry from elsewhere shows "Map".
        if (MessagesFragment.navFromMessages!!) {
            requireView().findViewById<OnStationCompoundButton>(R.id.map).setText("Chat")
            MessagesFragment.navFromMessages = false
        }
        else {
            requireView().findViewById<OnStationCompoundButton>(R.id.map).setText("Map")
        }

        // Either label does the same thing: it goes back and shows MainActivity's navigation view
        // again.
        requireView().findViewById<OnStationCompoundButton>(R.id.map).setOnClickListener {
            activity?.let {
                it.onBackPressed()
                (it as MainActivity).showNavView()
            }
        }

        requireView().findViewById<ImageView>(R.id.camera).setOnClickListener(cameraClickListener(this))

        // Starts video capture at once. EXTRA_VIDEO_QUALITY 0 asks the camera for low quality, and
        // the clip comes back in onActivityResult under REQUEST_TAKE_VIDEO.
        requireView().findViewById<ImageView>(R.id.video).setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            startActivityForResult(cameraIntent, REQUEST_TAKE_VIDEO)
        }

        // SOFT_INPUT_ADJUST_RESIZE makes the window shrink when the keyboard opens. Each opening
        // then scrolls to the newest message. The listener is tied to viewLifecycleOwner, so it
        // follows this view's lifetime.
        activity?.let {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            KeyboardVisibilityEvent.setEventListener(it, viewLifecycleOwner, object:
                KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) {
                        scrollToChatBottom()
                    }
                }
            })
        }
        // setViewBehaviour(false) also sets a composer listener, the fragment itself, whose
        // onSentClick is empty. Whichever call runs last is the one that receives sends.
        requireView().findViewById<MessageComposer>(R.id.chats_message_composer).setSendButton(requireView().findViewById<ImageView>(R.id.composer_send2))
        requireView().findViewById<MessageComposer>(R.id.chats_message_composer).setListener(messageComposerListener(this))
        // kFlag!! throws if the fragment was opened without a "flag" argument.
        requireView().findViewById<OnStationCompoundButton>(R.id.contacts).setOnClickListener{
            val navController: NavController = findNavController()
            val bundle = bundleOf(
                "flag" to Gson().toJson(this.kFlag!!)
            )
            navController.navigate(R.id.fragment_contacts, bundle)
        }

        requireView().findViewById<OnStationCompoundButton>(R.id.export).setOnClickListener(exportClickListener())

        // The first tap lets the header wrap its full users text and turns the chevron 180
        // degrees. The next tap restores the fixed chat_user_header_height. If the context is
        // gone, the layout is left as it is but the flag still flips.
        requireView().findViewById<ImageView>(R.id.down_chevron).setOnClickListener {
            if (!expandedUsersString) {
                requireView().findViewById<ConstraintLayout>(R.id.top_bar).layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)
                requireView().findViewById<ImageView>(R.id.down_chevron).rotation = 180F
            }
            else {
                context?.resources?.getDimensionPixelSize(R.dimen.chat_user_header_height)?.let {
                    requireView().findViewById<ConstraintLayout>(R.id.top_bar).layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, it)
                    requireView().findViewById<ImageView>(R.id.down_chevron).rotation = 0F
                }
            }
            expandedUsersString = !expandedUsersString
        }
    }


    /**
     * A drag on the chat list closes the keyboard if it is open, so scrolling by hand gives the
     * list the whole screen.
     */
    inner class UserScrollListener: RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                activity?.let {
                    if ((it as MainActivity).isKeyboardVisible()) { // If the keyboard is already open, close it.
                        requireView().findViewById<RecyclerView>(R.id.chat_recycler_view)?.let { it1 ->
                            context?.let {
                                MainActivity.hideKeyboardFrom(it, it1)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * This path and cameraPermissionsReceiver start the same captures. Denied or dismissed
     * requests launch nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is read. An empty result array gives null, which never
        // equals PERMISSION_GRANTED.
        if (requestCode == CAMERA_CODE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            }
            return
        }

        if (requestCode == VIDEO_CODE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                startActivityForResult(cameraIntent, REQUEST_TAKE_VIDEO)
            }
            return
        }
    }

    /**
     * Cancelled or failed results do nothing. A photo already sits in currentPhotoPath because the
     * camera was given EXTRA_OUTPUT, so data is ignored and the editor is opened. Video and
     * gallery picks read their Uri from data.
     */
    @SuppressLint("Range")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The photo is not sent from here. On return, onResume sends it if
                // chatViewModel.usePhotoJustTaken is true.
                val bundle = bundleOf(
                    "image_path" to chatViewModel.currentPhotoPath,
                    NAVIGATED_FROM_CHAT_FRAGMENT to true
                )
                findNavController().navigate(R.id.fragment_photo_editor, bundle)
            } else {
                val selectedMediaUri = data?.data
                if (requestCode == REQUEST_TAKE_VIDEO) {
                    if (null != selectedMediaUri) {
                        // Each video gets a fresh upper-case UUID as its message id.
                        val messageId = UUID.randomUUID().toString().toUpperCase()
                        sendVideoMessage(messageId, selectedMediaUri)
                    }
                } else {
                    // A gallery pick is turned into a file path through the MediaStore DATA
                    // column. It is stored with a new upper-case UUID and sent at once, without
                    // going through the photo editor.
                    if (requestCode == SELECT_IMAGE) {
                        val selectedImage = data?.data
                        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor = App.ctx.contentResolver?.query(selectedImage!!, filePathColumn, null, null, null)
                        cursor!!.moveToFirst()

                        val columnIndex = cursor!!.getColumnIndex(filePathColumn[0])
                        picturePath = cursor!!.getString(columnIndex)

                        cursor!!.close()

                        chatViewModel?.currentPhotoPath = picturePath!!

                        println("@1234 if picture pat present $picturePath")
                        chatViewModel?.currentPhotoUri = selectedImage!!
                        chatViewModel?.currentPhotoUuid = UUID.randomUUID().toString().toUpperCase()
                        sendPhotoMessage()

                    }
                }
            }
        }
    }

    /**
     * Runs the timestamp job on the Default dispatcher and waits for it inside a main-thread
     * coroutine. Without a flag, nothing runs.
     */
    internal fun markFlagWithMostRecentChatTimestamp() = uiScope.launch {
        kFlag?.let {
            async(defaultDispatcher) {
                markFlagWithMostRecentChatTimestampJob(it)
            }.await()
        }
    }

    /**
     * GlobalScope lets the last-seen write finish after onPause, even if this fragment is
     * destroyed. Without a flag user, nothing runs.
     */
    private fun updateUserLastSeen() = GlobalScope.launch {
        thisFlagUser?.let {
            async(Dispatchers.Default) {
                updateUserLastSeenJob(it)
            }.await()
        }
    }

    /**
     * The returned Job lets a caller wait for, or cancel, the last-message update.
     */
    internal fun updateUserLastMessage(): Job = GlobalScope.launch {
        updateUserLastMessageJob(this@ChatFragment)
    }

    /**
     * Updates, in place, the Messages list's cached entry for flagUserId: it is marked read and
     * sent, and both new-flags are set to "0". messageModel!! and flagUserAWS!! throw if they are
     * absent. An unknown id changes nothing, including lastSentMessageModel.
     */
    fun updateMessage(flagUserId: String, lastChatMessage: String, lastMessageTime: String, lastMessageType: String) {
        MessagesFragment.messageModel!![flagUserId]?.apply {
            lastChatMsg = lastChatMessage
            lastChatSentDate = lastMessageTime
            lastChatType = lastMessageType
            isNew = false
            isSent = true

            flagUserAWS!!.isNewFlag = "0"

            flagUserAWS!!.isNewChat = "0"
        }?.also {
            MessagesFragment.lastSentMessageModel = it
        }
    }

    internal fun openGallery() {
        // The picked image returns to onActivityResult under SELECT_IMAGE.
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(photoPickerIntent, SELECT_IMAGE)
    }



    /**
     * Sends whatever photo path, Uri and UUID chatViewModel holds at the moment it is called. It
     * is called from a gallery result and from onResume.
     */
    private fun sendPhotoMessage() = uiScope.launch {
        sendPhotoMessageJob(this@ChatFragment)
    }


    /**
     * The file goes in Pictures/OnStation under external storage, and the directory is created if
     * it is missing. createTempFile adds random digits between the UUID prefix and ".jpg". The
     * same UUID is stored as currentPhotoUuid, together with the file's absolute path.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        log { "[2021-02-22 03:59:19] Creating image file..." }
        val messageId = UUID.randomUUID().toString().toUpperCase()
        chatViewModel?.currentPhotoUuid = messageId

        val path = Environment.DIRECTORY_PICTURES + "/OnStation"
        val storage = Storage(App.ctx)
        val pictureDirectory = storage.getExternalStorageDirectory(path)
        val pictureDirectoryFile = File(pictureDirectory)

        if (!pictureDirectoryFile.exists()) {
            log { "[2021-02-22 04:59:20] Making new file object, and then its directory" }
            pictureDirectoryFile.mkdirs()
        } else {
            log { "[2021-02-22 04:59:21] Picture directory file exists!" }
        }
        return File.createTempFile(
            messageId, /* prefix */
            ".jpg", /* suffix */
            pictureDirectoryFile /* directory */
        ).apply {
            chatViewModel?.currentPhotoPath = this.absolutePath
            chatViewModel?.currentPhotoUuid = messageId
        }
    }

    /**
     * Opens the photo editor with a bundled drawable in place of a captured photo.
     */
    private fun useMockImageForEditing() {
        val bundle = bundleOf(
            "drawable" to R.drawable.onstation_logo_circle,
            NAVIGATED_FROM_CHAT_FRAGMENT to true
        )
        findNavController().navigate(R.id.fragment_photo_editor, bundle)
    }

    /**
     * The camera is launched only if some app handles ACTION_IMAGE_CAPTURE and the target file
     * could be created. Otherwise the IOException is logged and nothing starts. The FileProvider
     * authority is the package name plus ".fileprovider". EXTRA_OUTPUT makes the camera write the
     * full image to that file, so the result intent carries no image.
     */
    internal fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(App.ctx.packageManager)?.also {
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    e(PhotoFileErrorLambda(ex))
                    null
                }

                photoFile?.also {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        context!!,
                        "${App.ctx.packageName}.fileprovider",
                        it
                    )
                    chatViewModel?.currentPhotoUri = photoURI

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                }
            }
        }
    }


    /**
     * The receivers are active only between onResume and onPause. Each resume reloads history and
     * the flag users, because messages may have arrived while the screen was away.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver((showDialogReceiver), IntentFilter("show"))
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver((showDialogReceiver), IntentFilter("dismiss"))
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver((cameraPermissionsReceiver), IntentFilter("allowedCamera"))
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver((cameraPermissionsReceiver), IntentFilter("allowedVideo"))

        fetchAllMessages()
        getFlagUsersForThisFlag()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The flag is cleared before sending, so a later resume does not send the same photo
        // twice.
        if (chatViewModel?.usePhotoJustTaken == true) {
            chatViewModel.usePhotoJustTaken = false
            sendPhotoMessage()
        }
    }

    override fun onPause() {
        super.onPause()
        // Records when this user last saw the chat before the screen leaves the foreground.
        updateUserLastSeen()

        // One unregisterReceiver call removes every filter registered for that receiver, so both
        // actions of each receiver stop here.
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(showDialogReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(cameraPermissionsReceiver)
    }

    /**
     * The job runs in uiScope with this fragment, the message id and the captured video's Uri.
     */
    private fun sendVideoMessage(messageId: String, sourceVideo: Uri) = uiScope.launch {
        sendVideoMessageJob(this@ChatFragment, messageId, sourceVideo)
    }

    /**
     * Send notification to other users of the flag.
     */

    internal fun sendNotification(type: String, message: String?) {
        // Type codes choose the text. For example, type "P" gives "Picture added!", so the body
        // reads the sender's first name followed by " - Picture added!". Type "T" uses the message
        // itself, and an unknown code gives "New item added!".
        var notifyText: String = ""
        when(type){
            "T" -> {
                notifyText = message.orEmpty()
            }
            "F" -> {
                notifyText = "Plan sheet added!"
            }
            "P" -> {
                notifyText = "Picture added!"
            }
            "V" -> {
                notifyText = "Video added!"
            }
            else -> {
                notifyText = "New item added!"
            }
        }

        // Recipients are whoever is in userDetailsForMessages at call time. That is the "users"
        // argument at first, and later the message senders found by getEachProfileForChatroom.
        // Users with a null or empty token are skipped, and nothing is sent while thisUser or
        // kFlag is null.
        for (flagUser in userDetailsForMessages.values) {
            if (!flagUser.isThisCurrentUser()) { // Don't notify current user
                flagUser.deviceToken?.let { userToken ->
                    if (userToken.isEmpty()) {
                        log{"${flagUser.email}'s device token is empty"}
                    } else if (thisUser != null && kFlag != null) {
                        val title: String = titlePrefix + kFlag?.title
                        val notificationBody: String = thisUser!!.firstName + " - " + notifyText

                        log { "Sending notification to ${flagUser.email}" }
                        // The token is trimmed before use. The flag's title and location are
                        // unwrapped with !!, so a flag without either one throws here.
                        AWSClient.getInstance().sendUserNotification(
                            userToken.trim(),
                            title,
                            notificationBody,
                            kFlag!!.id(),
                            kFlag!!.title!!,
                            kFlag!!.location!!
                        )
                        println("&*&*notificationBody \n${title}${notificationBody}")
                    }
                }
            }
        }
    }

    /**
     * A view restored from cache keeps its existing listener and subscription, so neither is set
     * up again.
     */
    override fun setViewBehaviour(viewFromCache: Boolean) {
        if (!viewFromCache) {
            requireView().findViewById<MessageComposer>(R.id.chats_message_composer)
                .setListener((this))

            subscribe() // See initListener() for how messages are sent to screen.
        }
    }

    override fun onSentClick(message: String) {

    }


    private fun subscribe() {
        // withPresence also subscribes to presence events. Those reach the empty presence
        // callback, while the subscribe status triggers the history reload.
        hostActivity.pubNub.subscribe().channels(listOf(channel)).withPresence().execute()
    }

    /**
     * Only status and message do any work. The other callbacks are required overrides of
     * SubscribeCallback and ignore their events.
     */
    private fun initListener() {
        mPubNubListener = object : SubscribeCallback() {
            override fun status(
                pubnub: PubNub,
                status: PNStatus
            ) {
                // History is fetched again once the subscription covers this channel, so messages
                // published before the subscription took effect still appear. The fetch touches
                // views, so it runs on the UI thread.
                if (status.operation == PNOperationType.PNSubscribeOperation && status.affectedChannels!!.contains(channel)) {
                    log { "Subscribed to chat channel" }

                    ThreadUtils.runOnUiThread { fetchAllMessages() }
                }
            }


            override fun message(
                pubnub: PubNub,
                message: PNMessageResult
            ) {
                handleNewMessage(message)
            }

            override fun presence(
                pubnub: PubNub,
                presence: PNPresenceEventResult
            ) {
            }

            override fun signal(
                pubnub: PubNub,
                pnSignalResult: PNSignalResult
            ) {
            }

            override fun user(
                pubnub: PubNub,
                pnUserResult: PNUserResult
            ) {
            }

            override fun space(
                pubnub: PubNub,
                pnSpaceResult: PNSpaceResult
            ) {
            }

            override fun membership(
                pubnub: PubNub,
                pnMembershipResult: PNMembershipResult
            ) {
            }

            override fun messageAction(
                pubnub: PubNub,
                pnMessageActionResult: PNMessageActionResult
            ) {

            }
        }
    }

    /**
     * PubNub delivers messages for every subscribed channel to this callback, so only this
     * fragment's channel is handled. The callback is not on the main thread, so view updates are
     * posted to the UI thread, and mMessages is read and written under its own lock. Without
     * thisFlagUser the Messages list's entry is not updated.
     */
    private fun handleNewMessage(message: PNMessageResult) {
        // A message equal to one already in the set is not added again. The list snapshot taken
        // under the lock is what chainMessages receives, outside the lock.
        if (message.channel == channel) {
            val m = Message.serialize(message)
            val messages = synchronized(mMessages) {
                mMessages.add(m)
                mMessages.toList()
            }

            lastMessageInChat = m.text
            // The time recorded is when this device handled the message, formatted by
            // Helper.parseDateTime, not any time carried in the message.
            lastMessageTime = Helper.parseDateTime(System.currentTimeMillis())
            lastMessageType = m.type


            thisFlagUser?.let { updateMessage(it.flagUserId, lastMessageInChat!!, lastMessageTime!!, lastMessageType!!) }
            MessageHistory.chainMessages(messages, messages.size)

            ThreadUtils.runOnUiThread {
                // The empty view is hidden only while it is visible and has content; a screen
                // that has left the chat has no view.
                if(view?.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility == View.VISIBLE &&
                    (view?.findViewById<EmptyView>(R.id.chat_empty_view) as ViewGroup).childCount != 0 &&
                        view?.findViewById<EmptyView>(R.id.chat_empty_view) !== null
                    ) {
                    requireView().findViewById<EmptyView>(R.id.chat_empty_view).visibility = View.GONE
                }

                log { "New chat message received" }

                // A fresh snapshot is taken on the UI thread, because more messages may have been
                // added since the one above.
                mChatAdapter!!.update(synchronized(mMessages) { mMessages.toList() })
                mChatAdapter!!.notifyDataSetChanged()
                scrollToChatBottom()
            }
        }
    }

    /**
     * This can be called from any thread, because the scroll is always posted to the UI thread. It
     * does nothing once the view is gone.
     */
    internal fun scrollToChatBottom() = ThreadUtils.runOnUiThread {
        // Scrolls to the last adapter position, the newest message.
        view?.findViewById<RecyclerView>(R.id.chat_recycler_view)?.let { rv ->
            rv.adapter?.let { adapter ->
                rv.scrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    private fun fetchAllMessages() {

        // The loading flag lives in MessageHistory, so swipe, resume and subscribe-status calls
        // cannot start overlapping loads. Until that flag is cleared, every later call returns at
        // once.
        if (MessageHistory.isLoading()) return
        MessageHistory.setLoading(true)


        // The subscribe confirmation can come after the user has left the chat (no view then).
        view?.findViewById<SwipeRefreshLayout>(R.id.chat_swipe)?.let {
            it.isRefreshing = true
        }

        // Loads the channel's history through the host activity's PubNub client. Results go to the
        // callback built by fetchAllMessagesCallback.
        MessageHistory.getAllMessages(
            hostActivity.pubNub,
            channel,
            null,
            fetchAllMessagesCallback(this)
        )
    }

    /**
     * Finds every FlagUserAWS row whose numeric flagId equals this flag's id. The scan runs on an
     * IO thread through the runnable built for it. With no flag, id stays null.
     */
    private fun getFlagUsersForThisFlag() {
        /** get all the FlagUserAWS from flag */
        var id: String? = null
        kFlag?.let {
            id = it.id()
        }
        val eav: HashMap<String, AttributeValue> = HashMap()
        eav[":flagId"] = AttributeValue().withN(id)
        val queryExpression = DynamoDBScanExpression()
            .withFilterExpression("flagId = :flagId")
            .withExpressionAttributeValues(eav)

        networkDispatcher.asExecutor().execute(getFlagUsersRunnable(queryExpression, this))
    }

    /**
     * There is one scan per flag user with a non-blank email, each on an IO thread; the scans share
     * the header state under one lock. Found names are joined as "First Last, First Last". The
     * header is published when every scan has answered, found or not.
     */
    internal fun getUserProfilesForEachFlagUser(flagUsers: MutableList<FlagUserAWS>?) {
        var counter = 0
        var usersHeaderString = ""

        // Null or empty input returns before any scan, so the header keeps its current text.
        if (flagUsers.isNullOrEmpty()) return
        // The target count must match the runnables started below. For three flag users where one
        // has a blank email, scans is 2, and the header is set on the second reply.
        val scans = flagUsers.count { !it.email.isNullOrBlank() }
        for (flagUser in flagUsers) {
            flagUser.email?.let {
                if (it.isNotEmpty() && !it.isBlank()) {
                    log { "Fetching user profile for ${flagUser.email}" }
                    val eav: HashMap<String, AttributeValue> = HashMap()
                    eav[":email"] = AttributeValue().withS(flagUser.email)
                    val queryExpression = DynamoDBScanExpression()
                        .withFilterExpression("email = :email")
                        .withExpressionAttributeValues(eav)

                    networkDispatcher.asExecutor().execute(Runnable {
                        val result = AWSClient.getInstance().getMapper()
                            ?.scan(UserProfileAWS::class.java, queryExpression)
                        // One lock on flagUsers guards the counter, the header string and
                        // allUsersOnFlagDetails across the IO threads. Names appear in the order
                        // replies arrive, not in list order.
                        synchronized(flagUsers) {
                            if (result !== null) {
                                // Only the first profile a scan returns is used. An empty result
                                // still counts as an answer.
                                if (result.size >= 1) {
                                    val resultUser = result.get(0)
                                    resultUser.email?.let {
                                        allUsersOnFlagDetails[it] = resultUser
                                        if (usersHeaderString.isNotEmpty()) {
                                            usersHeaderString = "$usersHeaderString, "
                                        }
                                        usersHeaderString =
                                            usersHeaderString + resultUser.firstName + " " + resultUser.lastName
                                    }
                                }
                            }
                            counter++
                            if (counter == scans) {
                                updateUsersHeader(usersHeaderString)
                            }
                        }
                    }
                    )
                }
            }
        }
    }

    /**
     * updateUsersHeader is called from IO threads, so the text is set inside uiScope on the main
     * thread, on the view if the user has not left the chat by then.
     */
    private fun updateUsersHeader(users: String) = uiScope.launch {
        view?.findViewById<TextView>(R.id.username)?.let {
            // Any pending input composition is cleared before the text is replaced.
            it.clearComposingText()
        }
        view?.findViewById<TextView>(R.id.username)?.let {
            it.text = users
        }
    }

    /**
     * This runs one blocking scan per sender, so it must be called off the main thread. The shared
     * map is cleared and refilled in place on the UI thread, so ChatAdapter sees the new profiles.
     * A sender with no profile is dropped from the map.
     */
    internal fun getEachProfileForChatroom(messages: List<Message>) {
        val senderIds = arrayListOf<String>()

        val profilesByEmail = HashMap<String, UserProfileAWS>()

        for (item in messages) {
            // senderIds keeps repeats, so a sender with several messages is scanned again each
            // time. The results land on the same email key.
            item.senderId?.let { senderIds.add(it) }
        }

        for (item in senderIds) {
            val eav: HashMap<String, AttributeValue> = HashMap()
            eav[":email"] = AttributeValue().withS(item)

            val queryExpression = DynamoDBScanExpression()
                .withFilterExpression("email = :email")
                .withExpressionAttributeValues(eav)

            AWSClient.getInstance().getMapper()?.scan(UserProfileAWS::class.java, queryExpression)
                ?.let {
                    for (item in it) {
                        profilesByEmail[item.email!!] = item
                    }
                }

        }
        // ChatAdapter reads the map on the UI thread, so it is refilled there, before the rows the
        // caller posts next.
        ThreadUtils.runOnUiThread {
            userDetailsForMessages.clear()
            userDetailsForMessages.putAll(profilesByEmail)
        }
        // This runs on the calling thread. It fills thisUser only if it is still null, from the
        // signed-in user's profile among the senders, which lets sendNotification build a body.
        thisUser = thisUser ?: profilesByEmail.values.firstOrNull { it.isThisCurrentUser() }
    }

    /**
     * The chat sets no screen title through ParentFragment; the flag title is shown in flag_title.
     */
    override fun setScreenTitle(): String = ""


}
