/*
 * Sends the chat's current photo. It first decodes the image at photoUri, plus a thumbnail made
 * from photoFilePath, into cache files on the default dispatcher. It then uploads both files under
 * the project's flag folder on the IO dispatcher. Last, it publishes a "P" message whose text is
 * the encoded path of the original. Each job is awaited before the next step, and the locals file,
 * thumbnailFile and uploadFailed carry results from one coroutine to the next. If publishing
 * works, the last-message statics, the flag user's record and a notification are updated; if it
 * fails, the message is kept as unsent and the adapter is refreshed on the UI thread.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.nordara.onstation.Helper
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.Project
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.views.EmptyView
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.io.File
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.util.Locale

/**
 * Returns early, with no dialog shown, if there is no enabled project, or with an error toast if the
 * local files were not created. Otherwise it uploads the original and the thumbnail, then publishes
 * a "P" message if both were stored.
 */
internal suspend fun ChatFragment.sendPhotoMessage(scope: CoroutineScope) {
        // The view model is scoped to the activity, so the enabled project is the one the
        // activity's other screens share.
        val projectsViewModel: ProjectsViewModel =
            ViewModelProvider(requireActivity()).get(ProjectsViewModel::class.java)
        val project: Project? = projectsViewModel.getEnabledProject()
        val photoFileName = chatViewModel?.currentPhotoUuid
        val photoFilePath = chatViewModel?.currentPhotoPath

        // With no project there is no folder to upload into, so the function ends before any file
        // work or dialog.
        if (project == null) return
        // The original and the thumbnail go to sibling folders named by the photo uuid. For
        // project "North Site" and flag "Pump", the original goes under North Site/Flag &
        // Chat/Pump/Original/<uuid>. The !! operators throw if the flag or the uuid is missing.
        val folder =
            "${project.fullName}/Flag & Chat/${kFlag!!.title}/Original/${photoFileName!!}"
        val thumbnailFolder =
            "${project.fullName}/Flag & Chat/${kFlag!!.title}/Thumbnail/${photoFileName}"
        // For uuid abc, the thumbnail is cached as abc-thumbnail.jpeg and the original as abc.png.
        val thumbnailFileName = photoFileName + "-thumbnail" + ".jpeg"
        var thumbnailFile:File? = null
        var file: File? = null

        //create file and thumbnail
        val job = scope.async(context = defaultDispatcher) {
            // A bitmap that stays null leaves its file named but never written.
            var bitmapOrigin: Bitmap? = null
            var bitmap: Bitmap? = null
            val uri: Uri? = photoUri
            try {
                val photoFileUri = Uri.fromFile(File(photoFilePath!!))
                bitmapOrigin = BitmapUtil.getBitmapFromUri(requireActivity(), uri, 1500, 1500)
                // The thumbnail is decoded from photoFilePath. The resized original goes to the
                // cache, so the user's own picture file is left as it is.
                bitmap = BitmapUtil.getThumbnail(photoFileUri, 90, 90)
                // file is assigned only after both decodes return, so an exception thrown earlier
                // leaves it null and leads to the error toast below.
                file = File(activity?.externalCacheDir, "$photoFileName.png")
                if (bitmapOrigin != null) {
                    ChatPhotoFiles.writeBitmapToFile(bitmapOrigin, file)
                }
                thumbnailFile = File(activity?.externalCacheDir, thumbnailFileName)
                if (bitmap != null) {
                    ChatPhotoFiles.writeBitmapToFile(bitmap, thumbnailFile)
                }
            } catch (e: FileNotFoundException) {
            }
        }
        //Run it
        job.await()

        if (file == null || thumbnailFile == null) {
            toastError("Error opening photo.")
            return
        }


        uploadingDialog?.show()
        // The dialog is shown only once local files exist, and it is dismissed after both uploads
        // have been awaited.
        if (activity != null) (activity as MainActivity?)!!.setDialog50PercentWidth(uploadingDialog)

        //upload files
        var uploadFailed = false
        val job2 = scope.async(context = Dispatchers.IO) {

            file?.let {
                val fileName = it.name
                // dirtyMarkerFile points at a marker named after the cached file, such as
                // abc.png-dirty.txt in the output directory; this step writes nothing to it.
                dirtyMarkerFile =
                    (File(ChatPhotoFiles.outputDirectory, "$fileName-dirty.txt"))

                // A failed upload is noted, so no message points to a file that was not stored.
                ChatPhotoFiles.writeFileToAWS(it, folder) { _, e -> if (e != null) uploadFailed = true }
            }

            // The thumbnail upload sets the same flag, so an error on either file stops the
            // message.
            thumbnailFile?.let {
                ChatPhotoFiles.writeFileToAWS(it, thumbnailFolder) { _, e -> if (e != null) uploadFailed = true }
            }
        }

        job2.await()

        uploadingDialog?.dismiss()
        // The dialog is already gone by this point, so a failed upload ends with only the toast
        // and nothing is published.
        if (uploadFailed) {
            toastError("Error uploading photo.")
            return
        }

        // spaces are sent as %20 instead of '+'; the file name itself is not encoded
        val encodedUrl = URLEncoder.encode(project.fullName, "utf-8").replace("+", "%20") + "/" +
                URLEncoder.encode("Flag & Chat", "utf-8").replace("+", "%20") + "/" +
                URLEncoder.encode(kFlag!!.title, "utf-8").replace("+", "%20") + "/Original/" +
                photoFileName.uppercase(Locale.getDefault()) + ".png"

        // For uuid abc, project "North Site" and flag "Pump", the text becomes
        // North%20Site/Flag%20%26%20Chat/Pump/Original/ABC.png; only the uuid is upper-cased.
        val photoMessage = Message.newBuilder().text(encodedUrl)
            .roomId(channel).contentType("P").build()

        // SendingPhotoLog hands the prepared text to log as its message supplier.
        log(SendingPhotoLog(encodedUrl))

        // shouldStore(true) keeps the message in channel history, and the callback below chooses
        // between the sent and unsent paths.
        hostActivity.pubNub
            .publish()
            .channel(channel)
            .shouldStore(true)
            .message(photoMessage)
            .async(object : PNCallback<PNPublishResult>() {
                override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                    // On success, the statics, the user's last message and the flag user's entry
                    // all get "New Picture" with the current time and type P; then the flag is
                    // marked and a notification is sent.
                    if (!status.isError) {
                        log { "New Picture" }
                        ChatFragment.lastMessageInChat = "New Picture"
                        ChatFragment.lastMessageTime = Helper.parseDateTime(System.currentTimeMillis())
                        ChatFragment.lastMessageType = "P"
                        println("\n &1234${ChatFragment.lastMessageType}")
                        updateUserLastMessage();
                        thisFlagUser?.let {
                            updateMessage(
                                it.flagUserId,
                                "New Picture",
                                Helper.parseDateTime(System.currentTimeMillis()),
                                "P"
                            )
                        }
                        markFlagWithMostRecentChatTimestamp()
                        sendNotification("P", null)
                    } else {
                        // A new message with the same text and room is wrapped as unsent, so it
                        // can still be listed even though it was not delivered.
                        val message = Message.createUnsentMessage(
                            Message.newBuilder().text(encodedUrl)
                                .roomId(channel).contentType("P").build())
                        // The list is appended to and copied under the lock, so chaining works on
                        // a snapshot outside it.
                        val messages = synchronized(mMessages) {
                            mMessages.add(message)
                            mMessages.toList()
                        }
                        MessageHistory.chainMessages(messages, messages.size)
                        // The callback may arrive off the main thread, so view and adapter changes
                        // are posted to the UI thread; a screen that has left the chat has no view.
                        ThreadUtils.runOnUiThread {
                            // The empty placeholder is hidden because the list now holds at least
                            // this message.
                            if (view?.findViewById<EmptyView>(R.id.chat_empty_view)?.visibility == View.VISIBLE) {
                                view!!.findViewById<EmptyView>(R.id.chat_empty_view).visibility = View.GONE
                            }
                            log { "updating adapter with unsent photo message" }
                            // The adapter gets a fresh snapshot, and its return value is kept as
                            // the list that includes date entries.
                            mMessagesIncludingDates = mChatAdapter?.update(synchronized(mMessages) { mMessages.toList() })
                            scrollToChatBottom()
                        }
                    }
                }
            })
    }

/**
 * Lets a caller inside a coroutine scope start the send, with that scope running the file and
 * upload jobs.
 */
internal suspend fun CoroutineScope.sendPhotoMessageJob(fragment: ChatFragment) = fragment.sendPhotoMessage(this)
