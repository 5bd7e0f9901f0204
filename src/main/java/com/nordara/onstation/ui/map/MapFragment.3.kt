package com.nordara.onstation.ui.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.mapping.view.MapView
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.views.ChatAdapter
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.snatik.storage.Storage
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MapFragment : Fragment() {

    lateinit var currentPhotoUri: Uri
    lateinit var mapViewModel : MapViewModel
    internal var forceFlagUpdate = false
    internal var chatsListSetup = false

    companion object {
        /**
         * Both fields belong to the companion, so every MapFragment instance shares them.
         * kUserDetails is keyed by user ID.
         */
        private var mapView: MapView? = null
        private var kUserDetails = HashMap<String, UserProfileAWS>()
    }

    /**
     * Throttle window in milliseconds that throttleFlagUpdate compares against.
     */
    private val SHOW_FLAGS_THROTTLE = 0L
    private var lastUpdateForShowFlagsMethod: Long = 0
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var madeDir = false

    private var manuallySavedViewpoint = false

    private val topBarButtons = ArrayList<OnStationCompoundButton>()


    private fun useMockImageForEditing() {
        val bundle = bundleOf("drawable" to R.drawable.onstation_logo_circle)
        findNavController().navigate(R.id.fragment_photo_editor, bundle)
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app able to take a picture, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(App.ctx.packageManager) != null) {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                e { "Error creating image file: $ex" }
                toastError("Error creating file for image")
                null
            }
            photoFile?.also {
                // This authority string has to match the FileProvider authority the app declares,
                // or getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${App.ctx.packageName}.fileprovider",
                    it
                )
                // currentPhotoPath, not this URI, is what onActivityResult later passes to the
                // photo editor.
                currentPhotoUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.putExtra(MediaStore.EXTRA_QUICK_CAPTURE, true)
                startActivityForResult(takePictureIntent, 1)
            }
        }
    }

    private lateinit var currentPhotoPath: String
    private var currentPhotoUuid: String? = null

    private var path: String = ""

    @Throws(IOException::class)
    private fun createImageFile(): File {
        log { "Creating image file" }
        // This ID is kept in currentPhotoUuid and also prefixes the image file's name.
        val uuid = UUID.randomUUID().toString().toUpperCase()
        currentPhotoUuid = uuid
        val storageDir = File(Storage(App.ctx).getExternalStorageDirectory("Pictures/OnStation"))
        storageDir.let {
            path = it.path
            if (!it.exists()) {
                log { "Creating image directory" }
                madeDir = it.mkdirs()
            } else {
                log { "Image directory already exists" }
            }
        }
        // The UUID prefix is far above the three-character minimum, and the file gets random
        // digits appended, e.g. "<UUID>12345.jpg". If mkdirs failed, this throws IOException,
        // which the caller turns into a toast and no camera launch.
        return File.createTempFile(uuid, ".jpg", storageDir).apply {
            currentPhotoPath = absolutePath
            currentPhotoUuid = uuid
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. Only the OK branch checks that the
        // request code is the camera's 1.
        when (resultCode) {
            -1 -> {
                if (requestCode == 1) {
                    val bundle = bundleOf("image_path" to currentPhotoPath)
                    findNavController().navigate(R.id.fragment_photo_editor, bundle)
                }
            }
            0 -> {
                // Location updates are stopped here only when the user has not turned location on
                // themselves.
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
        // This runs on the main thread. An unknown creator sets the text to null, which shows as
        // empty.
        return uiScope.launch {
            val creator = kUserDetails[flagModel.userId]
            flagCalloutView.findViewById<TextView?>(R.id.flag_creator_name)?.text = creator?.name
        }
    }

    internal fun getChatMessagesForCalloutRecyclerView(flagChatChannel: String, content: View, flagModel: FlagModelAWS, calloutId: Int) {
        MessageHistory.getAllMessages((activity as MainActivity).pubNub, flagChatChannel, null,
            object : MessageHistory.Callback {
                override fun onMessages(list: List<Message>, userInfo: Map<String, UserProfileAWS>) {
                    setupChatsList(list, content, userInfo, calloutId)
                }
            })
    }

    internal fun enterChat(flag: FlagModelAWS, flagUser: FlagUserAWS?) {
            manuallySavedViewpoint = true
            activity?.let {
                (it as MainActivity).hideNavView()

                val autoBundle = Bundle()
                // The chat channel name is the flag's creation date as text.
                val channel = flag.createdDate.toString()
                autoBundle.putString("channel", channel)
                autoBundle.putString("flag", Gson().toJson(flag))
                autoBundle.putString("users", Gson().toJson(kUserDetails))
                // With no flagUser, an empty string is sent instead of the JSON "null".
                autoBundle.putString("flagUser", if (flagUser != null) Gson().toJson(flagUser) else "")
            println("@1298 kUserDetails from map\n$kUserDetails")
                mapView?.graphicsOverlays?.clear()
                mapViewModel.showFlagDetailsOnResume = true
                try {
                    // Navigating only from the map destination stops a second tap from pushing
                    // chat twice. Any IllegalArgumentException from navigation is caught below.
                    if (findNavController().currentDestination?.id == R.id.fragment_map)
                        findNavController().navigate(R.id.fragment_chat, autoBundle)
                } catch (ex: IllegalArgumentException) {
                    println(" @9870 unknown fragment")
                }
                // The map is detached after navigation is requested, and addedRenderer is reset
                // along with it.
                mapView?.map = null
                mapViewModel.addedRenderer = false
            }
    }

    internal fun setupChatsList(msgs: List<Message>, flagCalloutView: View, userInfo: Map<String, UserProfileAWS>, calloutId: Int) {
        activity?.run {
            // The history callback may arrive off the main thread, so the view changes are posted
            // to the UI thread.
            runOnUiThread {
                if (!msgs.isNullOrEmpty()) {
                    log { "Showing chats in callout" }
                    flagCalloutView.findViewById<ProgressBar?>(R.id.callout_progress_bar)?.visibility = View.GONE
                    // INVISIBLE, unlike GONE, keeps the group's space in the layout.
                    flagCalloutView.findViewById<Group?>(R.id.flag_and_chat_text_group)?.visibility = View.INVISIBLE
                    flagCalloutView.findViewById<RecyclerView>(R.id.chats_recyclerview).apply {
                        visibility = View.VISIBLE
                        layoutManager = LinearLayoutManager(flagCalloutView.context)
                        val adapter = ChatAdapter(userInfo, false, this@MapFragment, calloutId)
                        adapter.update(msgs)
                        this.adapter = adapter
                        // This branch only runs with at least one message, so the index is at
                        // least 0.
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
        // This throws if it is called when the fragment has no view.
        view!!.findViewById<TextView?>(R.id.map_title_context_label)?.visibility = View.GONE
        showTopBarButtons()
    }

    fun loadFlags() {
        // The load runs at once on a new background thread, not on the main thread.
        thread(true) {
            mapViewModel.loadFlags()
        }
    }

    internal fun hideTopBarButtons() {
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
            // With SHOW_FLAGS_THROTTLE at 0, the difference below can only be negative if the
            // clock reads earlier than the stored stamp, so in practice this returns false and
            // restamps on every call.
            if (lastUpdateForShowFlagsMethod != 0L) {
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
        if (forceFlagUpdate) { forceFlagUpdate = false; return true }
        return false
    }

}
