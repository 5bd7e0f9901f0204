/*
 * Sends a picked video into the current flag's chat. The video is copied into the cache directory,
 * one frame becomes the thumbnail images, both files are uploaded, and a PubNub message pointing
 * at the uploaded video is published. run drives these steps in order: each heavy step runs on the
 * fragment's default dispatcher and is awaited before the next, so the uploading dialog opens only
 * once a frame exists and closes after the upload. The MediaMetadataRetriever created in run is
 * passed along and released by uploadVideoFiles.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.data.Project
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.utils.Encoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

class SendVideoMessageTask(
    internal val chatFragment: ChatFragment,
    private val uuid: String,
    private val sourceVideo: Uri
) {
    suspend fun run(scope: CoroutineScope) {
        val viewModel =
            ViewModelProvider(chatFragment.activity!!).get(ProjectsViewModel::class.java)
        // With no enabled project, nothing is copied, uploaded or published.
        val enabledProject = viewModel.getEnabledProject() ?: return

        // Both storage keys end in the bare uuid, one under Original and one under Thumbnail,
        // inside the flag's folder of the project; kFlag must be set or the !! throws.
        val fullKPath =
            "${enabledProject.fullName}/Flag & Chat/${chatFragment.kFlag!!.title}/Original/" +
                    uuid
        val fullKThumbnailPath =
            "${enabledProject.fullName}/Flag & Chat/${chatFragment.kFlag!!.title}/Thumbnail/" +
                    uuid
        val fileName = "$uuid.png"
        val thumbnailFileName = "$uuid-thumbnail.png"
        val videoFileName = "$uuid.mp4"
        val thumbnailFile: File?
        val retriever = MediaMetadataRetriever()
        val file = File(App.ctx.cacheDir, videoFileName)
        val context = chatFragment.context ?: return
        // Copy the picked video into the cache directory
        val openInputStream = context.contentResolver.openInputStream(sourceVideo)
        if (openInputStream != null) {
            // The buffer is available() capped at 1 MiB but never below DEFAULT_BUFFER_SIZE: 500
            // bytes available gives 8192, and 5 MiB gives 1048576. available() is only a hint, so
            // the loop reads until -1.
            val videoBytes = ByteArray(
                min(openInputStream.available(), 1024 * 1024).coerceAtLeast(DEFAULT_BUFFER_SIZE)
            )
            openInputStream.use {
                FileOutputStream(file).use { fos ->
                    while (true) {
                        val result: Int = openInputStream.read(videoBytes)
                        if (result == -1) {
                            break
                        }
                        fos.write(videoBytes, 0, result)
                    }

                    fos.flush()
                }
            }
        }
        // The frame is read from the original Uri, not from the cached copy.
        retriever.setDataSource(context, sourceVideo)
        val bitmap = retriever.frameAtTime
        thumbnailFile = null
        var newFile: File? = thumbnailFile
        // newFile is written inside the async block and read after await, so the await must come
        // before the null check below.
        val imageAssetJob =
            scope.async(chatFragment.defaultDispatcher) {
                newFile = saveVideoFrame(
                    bitmap,
                    newFile,
                    thumbnailFile,
                    file,
                    retriever,
                    fileName,
                    thumbnailFileName,
                    fullKPath,
                    fullKThumbnailPath,
                    enabledProject,
                    this@SendVideoMessageTask,
                    scope
                )
            }
        imageAssetJob.await()

        // A video that yields no frame ends the send here, before any dialog or upload.
        if (newFile == null) return
        chatFragment.uploadingDialog?.show()
        if (chatFragment.activity != null)
            (chatFragment.activity as MainActivity)
                .setDialog50PercentWidth(chatFragment.uploadingDialog)
        val thumbnailAssetJob =
            scope.async(chatFragment.defaultDispatcher) {
                uploadVideoFiles(
                    newFile!!, thumbnailFile, file, retriever, fileName, thumbnailFileName,
                    fullKPath,
                    fullKThumbnailPath, enabledProject, this@SendVideoMessageTask, scope
                )
            }

        thumbnailAssetJob.await()
        chatFragment.uploadingDialog?.dismiss()

        val encodedProjectName = Encoder.encode(enabledProject.fullName)
        val encodedFolderName = Encoder.encode("Flag & Chat")
        val encodedQName = Encoder.encode(chatFragment.kFlag!!.title!!)
        // The message is the encoded path of the uploaded video, with the uuid upper-cased and
        // .mp4 appended; for example, uuid ab12 ends in /Original/AB12.mp4.
        val message = "$encodedProjectName/$encodedFolderName/$encodedQName/Original/" +
                uuid.toUpperCase() + ".mp4"
        // The message is published to the fragment's channel with content type V and kept in
        // history, and the callback receives the same path, files and retriever.
        chatFragment.hostActivity.pubNub.publish().channel(chatFragment.channel)
            .shouldStore(true).message(
                Message.newBuilder().text(message).roomId(chatFragment.channel)
                    .contentType("V").build()
            )
            .async(
                PNCallbackImpl(
                    message, file, retriever, fileName,
                    thumbnailFileName, fullKPath, fullKThumbnailPath,
                    enabledProject, this, scope
                )
            )
    }
}

/**
 * The calling scope is used both to run the send and for its async steps.
 */
internal suspend fun CoroutineScope.sendVideoMessageJob(fragment: ChatFragment, uuid: String, sourceVideo: Uri) =
    SendVideoMessageTask(fragment, uuid, sourceVideo).run(this)

/**
 * Saves the video's preview frame and its thumbnail; returns the thumbnail file, or null when the
 * video gave no frame.
 */
internal suspend fun saveVideoFrame(
    bitmap: Bitmap?, newFile: File?, thumbnailFile: File?, file: File, retriever: MediaMetadataRetriever,
    fileName: String, thumbnailFileName: String, fullKPath: String, fullKThumbnailPath: String,
    enabledProject: Project, task: SendVideoMessageTask, scope: CoroutineScope
): File? = bitmap?.let { saveVideoMessageFiles(it, fileName, thumbnailFileName) }

/**
 * Uploads the cached video and its thumbnail under the Original and Thumbnail paths.
 */
internal suspend fun uploadVideoFiles(
    newFile: File, thumbnailFile: File?, file: File, retriever: MediaMetadataRetriever,
    fileName: String, thumbnailFileName: String, fullKPath: String, fullKThumbnailPath: String,
    enabledProject: Project, task: SendVideoMessageTask, scope: CoroutineScope
) {
    // The cached copy goes to fullKPath, and the thumbnail from saveVideoFrame goes to
    // fullKThumbnailPath.
    uploadVideoMessage(fullKPath, file, fullKThumbnailPath, newFile)
    // The retriever is released only after the upload returns.
    retriever.release()
}
