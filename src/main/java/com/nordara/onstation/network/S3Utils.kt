/*
 * Moves project data between the app's files directory and an S3 bucket, using one shared client
 * configuration and Cognito credentials provider for every S3 client built here. One shared
 * TransferUtility handles downloads whose ids cancelDownload accepts, while other methods build
 * their own utility or client for each call. Project files are listed page by page under the
 * "<project>/Project Files" prefix and saved under the same key path locally. Each completed
 * download stores the object's last-modified time in TinyDB, and checkForUpdatesToProjectFiles
 * compares against those stored times to fetch only newer objects. Chat media is uploaded with
 * blocking putObject calls, and the local copies are deleted once both uploads return.
 */
package com.nordara.onstation.network

import android.app.Activity
import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.nordara.onstation.App
import com.nordara.onstation.currentProjectDirForUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.snatik.storage.Storage
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date

class S3Utils {

    companion object {
        private var TAG = "S3Utils"

        /**
         * ClientConfiguration takes these in milliseconds, so both connecting and waiting on the
         * socket give up after 35 seconds.
         */
        private var CONNECTION_TIMEOUT = 35000
        private var SOCKET_TIMEOUT = 35000

        /**
         * Fragment of the TinyDB key for a file's stored timestamp, built as projectName + this +
         * key. For example, "Alpha" and "Alpha/Project Files/a.csv" give
         * "Alphalast_modified_dateAlpha/Project Files/a.csv".
         */
        const val LAST_MODIFIED_DATE = "last_modified_date"

        private val clientConfiguration = ClientConfiguration().apply {
            // A request that fails may be retried up to three more times before the error reaches
            // the caller.
            maxErrorRetry = 3
            connectionTimeout =
                CONNECTION_TIMEOUT
            socketTimeout =
                SOCKET_TIMEOUT
        }

        /**
         * Cognito identity-pool credentials for US_EAST_1, shared by every S3 client created in
         * this object.
         */
        private val credentialsProvider =
            CognitoCredentialsProvider("us-east-1:00000000-0000-0000-0000-000000000000", Regions.US_EAST_1)
        private var s3Client: AmazonS3Client = AmazonS3Client(
            credentialsProvider,
            Region.getRegion(Regions.US_EAST_1),
            clientConfiguration
        )

        /**
         * Built when the companion object is first used, so App.ctx and the AWSMobileClient
         * configuration must already be available. Ids from downloads started through it
         * (downloadWithTransferUtility and downloadFile(activity, ...)) are the ones
         * cancelDownload passes back to it.
         */
        private val transferUtility = TransferUtility.builder()
            .context(App.ctx)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .defaultBucket("onstation2.0-east2")
            .s3Client(s3Client)
            .build()

        /**
         * Delegates with a null listener, so the default listener below records the outcome.
         */
        fun getProjectsIndex() = getProjectsIndex(null)

        /**
         * Fetches projectIndex.csv from the default bucket into filesDir, removing any earlier
         * copy first. The transfer starts before the listener is attached.
         */
        fun getProjectsIndex(transferListener: TransferListener? = null) {

            val transferUtility = TransferUtility.builder().context(
                App.ctx
            ).awsConfiguration(AWSMobileClient.getInstance().configuration)
                .defaultBucket("onstation2.0-east2").s3Client(s3Client).build()

            val file = File(App.ctx.filesDir, "projectIndex.csv")
            if (file.exists()) {
                file.delete()
            }
            val tm = transferUtility.download(
                "projectIndex.csv",
                file
            )

            val db = TinyDB(App.ctx)
            // A caller's listener replaces the default one entirely. In that case the
            // "initial_download_csv" flag is not written: it becomes true on COMPLETED, and false
            // plus a toast on error.
            tm.setTransferListener(transferListener ?: object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    if (state == TransferState.COMPLETED) {
                        db.putBoolean("initial_download_csv", true)
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                }

                override fun onError(id: Int, ex: Exception) {
                    db.putBoolean("initial_download_csv", false)
                    toastError("Error downloading projects information.")
                }

            })
        }

        /**
         * Downloads key fileToDownload from the default bucket to
         * specifiedLocation/fileNameToSaveAs. A null location falls back to
         * currentProjectDirForUser().
         */
        fun downloadWithTransferUtility(
            specifiedLocation: String?,
            fileToDownload: String,
            fileNameToSaveAs: String,
            transferListener: TransferListener
        ) {


            transferUtility
                .download(
                    fileToDownload,
                    File(specifiedLocation ?: currentProjectDirForUser(), fileNameToSaveAs)
                )
                .apply {
                    setTransferListener(transferListener)
                }
        }

        /**
         * id is the transfer id handed out by the shared transferUtility, such as the downloadId
         * passed to onStart.
         */
        fun cancelDownload(id: Int) {
            transferUtility.cancel(id)
        }

        /**
         * Downloads bucketInfo's "folder/fileName" from its bucket to localDir/fileName through the
         * shared transferUtility, so cancelDownload(downloadId) stops it. onProgress gets the
         * fraction done (0.0 to 1.0); the callbacks run on the activity's UI thread.
         */
        fun downloadFile(
            activity: Activity,
            bucketInfo: BucketInfo,
            onStart: (downloadId: Int, fileName: String) -> Unit,
            onProgress: (progress: Double) -> Unit,
            onError: (error: Exception) -> Unit,
            onComplete: () -> Unit,
            onCancel: () -> Unit
        ) {
            // The key is folder + "/" + fileName. For example, folder "Alpha/Maps" and file
            // "m.pdf" read "Alpha/Maps/m.pdf" and save it as localDir/m.pdf.
            val file = File(bucketInfo.localDir, bucketInfo.fileName)
            val observer = transferUtility.download(
                bucketInfo.bucket,
                bucketInfo.folder + "/" + bucketInfo.fileName,
                file
            )
            // onStart runs on the calling thread, before the listener is attached and before any
            // callback is posted to the UI thread.
            onStart(observer.id, file.path)
            observer.setTransferListener(object : TransferListener {
                // Only COMPLETED and CANCELED are forwarded; every other state is ignored, and
                // failures arrive through onError.
                override fun onStateChanged(id: Int, state: TransferState) {
                    activity.runOnUiThread {
                        if (state == TransferState.COMPLETED) onComplete()
                        if (state == TransferState.CANCELED) onCancel()
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // The guard skips the division while the total size is still zero. Otherwise
                    // 512 of 2048 bytes is reported as 0.25.
                    if (bytesTotal > 0)
                        activity.runOnUiThread { onProgress(bytesCurrent.toDouble() / bytesTotal) }
                }

                override fun onError(id: Int, ex: Exception) {
                    activity.runOnUiThread { onError(ex) }
                }
            })
        }


        /**
         * @param fileNameToSaveAs: path under the app's files directory to save the download to
         * */
        fun downloadFile(
            s3Client: AmazonS3Client,
            fileToDownload: String,
            fileNameToSaveAs: String,
            transferListener: TransferListener?
        ) {
            // A separate utility built around the caller's client; the default bucket is set here,
            // but the download below names only a key.
            val transferUtility = TransferUtility.builder()
                .context(
                    App.ctx
                )
                .awsConfiguration(AWSMobileClient.getInstance().configuration)
                .defaultBucket(
                    "onstation2.0-east2"
                )
                .s3Client(
                    s3Client
                )
                .build()

            // Collects every path segment except the last, each followed by "/". For example,
            // "Alpha/Project Files/a.csv" gives "Alpha/Project Files/", and a key without "/"
            // gives "". The directory comes from fileToDownload while the target comes from
            // fileNameToSaveAs; the callers here pass the same key for both.
            var dirPath = ""
            val arr = fileToDownload.split("/").subList(0, fileToDownload.split("/").lastIndex)
            arr.forEach {
                dirPath += "$it/"
            }
            // Canonical paths resolve ".." and links, so a name such as "../x" that escapes
            // filesDir is rejected. The separator suffix also rejects filesDir itself and a
            // sibling such as "files2" that merely shares the prefix.
            val baseDir = App.ctx.filesDir.canonicalFile
            val target = File(baseDir, fileNameToSaveAs).canonicalFile
            if (!target.path.startsWith(baseDir.path + File.separator)) {
                log { "skipping download of $fileToDownload, destination is outside the files directory" }
                return
            }
            val storage = Storage(App.ctx)
            // The parent directories under filesDir are created before the transfer writes into
            // them.
            if (!storage.isDirectoryExists(File(baseDir, dirPath).path)) {
                storage.createDirectory(File(baseDir, dirPath).path)
            }
            // The listener goes in with the download, so it is registered before the transfer
            // starts (set afterwards, a file that finished first was never reported). With a null
            // listener the download still runs, but its outcome is not reported anywhere.
            transferUtility.download(
                fileToDownload,
                target,
                transferListener
            )

        }

        /**
         * Passes straight through to getFilesInBucket with the caller's listener.
         */
        fun getFilesForProject(
            projectName: String,
            transferListener: TransferListener
        ) {

            getFilesInBucket(projectName, transferListener)
        }

        /**
         * Lists every object under "<project>/Project Files" and starts a download for each file
         * key. listObjectsV2 blocks the calling thread on the network, but the downloads run
         * asynchronously, so this returns before they finish.
         */
        fun getFilesInBucket(
            projectName: String,
            transferListener: TransferListener?
        ) {
            // downloadedSomething only records that a file key was found and a download started,
            // not that it succeeded. lastContent keeps the latest key for the error log.
            var downloadedSomething = false
            var lastContent = ""
            try {
                val s3Client = AmazonS3Client(
                    credentialsProvider,
                    Region.getRegion(Regions.US_EAST_1),
                    clientConfiguration
                )
                log { "downloading files with prefix $projectName/Project Files" }
                val request =
                    ListObjectsV2Request().withBucketName(
                        "onstation2.0-east2"
                    )
                        .withPrefix("$projectName/Project Files")

                do {
                    val result: ListObjectsV2Result = s3Client.listObjectsV2(request)
                    for (objectSummary in result.objectSummaries) {
                        // Keys ending in "/" are folder placeholders and are not downloaded.
                        if (objectSummary.key.endsWith("/").not()) {
                            downloadedSomething = true
                            lastContent = objectSummary.key
                            log { "attempting to download $lastContent" }
                            val db = TinyDB(App.ctx)
                            // Without a caller listener, errors are logged and toasted. The
                            // delegating wrapper below forwards progress and errors unchanged and
                            // overrides only onStateChanged.
                            val listener = transferListener ?: ErrorReportingTransferListener()
                            downloadFile(
                                s3Client,
                                objectSummary.key,
                                objectSummary.key,
                                object : TransferListener by listener {
                                    override fun onStateChanged(id: Int, state: TransferState?) {
                                        // The timestamp is stored once the download completes, so
                                        // a failed one is fetched again. This key format is the
                                        // same one checkForUpdatesToProjectFiles compares against.
                                        if (state == TransferState.COMPLETED)
                                            db.putLong(
                                                projectName + LAST_MODIFIED_DATE + objectSummary.key,
                                                objectSummary.lastModified.time
                                            )
                                        listener.onStateChanged(id, state)
                                    }
                                }
                            )
                        }
                    }
                    // A truncated result means more keys remain; its continuation token makes the
                    // next listObjectsV2 call return the following page.
                    val token = result.nextContinuationToken
                    println("Next Continuation Token: $token")
                    request.continuationToken = token

                } while (result.isTruncated)
                if (!downloadedSomething)
                    toastError("No files downloaded")

            } catch (e: AmazonServiceException) {
                e { e }
                log { "error downloading $lastContent, ${e.errorMessage}" }
                toastError("Error getting files for project")
            }

        }

        /**
         * Re-downloads only the objects whose S3 last-modified time is later than the time stored
         * for them, then rebuilds the project's arrays through projectsViewModel and calls
         * callback.
         */
        fun checkForUpdatesToProjectFiles(
            projectName: String,
            callback: () -> Unit,
            projectsViewModel: ProjectsViewModel
        ) {
            val s3Client = AmazonS3Client(
                credentialsProvider,
                Region.getRegion(Regions.US_EAST_1),
                clientConfiguration
            )
            log { "downloading files with prefix $projectName/Project Files" }
            val request =
                ListObjectsV2Request().withBucketName(
                    "onstation2.0-east2"
                )
                    .withPrefix("$projectName/Project Files")

            do {
                val result: ListObjectsV2Result = s3Client.listObjectsV2(request)
                // files is rebuilt for every page, so the completion count and callback apply per
                // page. A page with no newer files calls callback straight away, and a listing of
                // several pages can call callback more than once.
                val files = ArrayList<S3ObjectSummary>()
                for (objectSummary in result.objectSummaries) {

                    if (objectSummary.key.endsWith("/").not())
                        // A key with no stored time reads 0L, so a file never downloaded always
                        // counts as newer. For example, stored 1000 against lastModified 1500 is
                        // fetched, while equal values are skipped.
                        if (objectSummary.lastModified.time > Date(
                                TinyDB(App.ctx).getLong(
                                    projectName + LAST_MODIFIED_DATE + objectSummary.key,
                                    0L
                                )
                            ).time
                        ) {
                            files.add(objectSummary)
                        }
                }

                if (files.isNotEmpty()) {
                    // Counts only COMPLETED states. A download that fails keeps the count below
                    // files.size, so neither makeArraysForProject nor callback runs for that page,
                    // and no new time is stored for that file, so the next check fetches it again.
                    var numberOfFilesCompleted = 0
                    files.forEach { summary ->
                        downloadFile(
                            s3Client,
                            summary.key,
                            summary.key,
                            object : TransferListener {
                                override fun onStateChanged(id: Int, state: TransferState) {
                                    if (state == TransferState.COMPLETED) {
                                        numberOfFilesCompleted++
                                        val db = TinyDB(App.ctx)
                                        db.putLong(
                                            projectName + LAST_MODIFIED_DATE + summary.key,
                                            summary.lastModified.time
                                        )
                                        // Only refresh once every updated file has arrived
                                        if (numberOfFilesCompleted == files.size) {
                                            projectsViewModel.makeArraysForProject(projectName)
                                            callback()
                                        }
                                    }
                                }

                                override fun onProgressChanged(
                                    id: Int,
                                    bytesCurrent: Long,
                                    bytesTotal: Long
                                ) {
                                }

                                override fun onError(id: Int, ex: Exception) {
                                    e { ex }
                                    toastError("Error downloading file")
                                }
                            })
                    }
                } else
                    callback()
                val token = result.nextContinuationToken
                println("Next Continuation Token: $token")
                request.continuationToken = token

            } while (result.isTruncated)
        }

        /**
         * Uploads the photo to "<originalPath>.png" and the thumbnail to thumbnailPath with
         * "-thumbnail" removed plus ".png". For example, "thumbs/42-thumbnail" becomes
         * "thumbs/42.png".
         */
        fun uploadChatImage(
            originalPath: String,
            photo: File,
            thumbnailPath: String,
            thumbnail: File
        ) {
            try {
                val path = "$originalPath.png"
                val thumbnailPathFormatted = thumbnailPath.replace("-thumbnail", "") + ".png"


                val s3Client = AmazonS3Client(
                    credentialsProvider,
                    Region.getRegion(Regions.US_EAST_1),
                    clientConfiguration
                )


                // The length is given up front because the body is a plain stream whose size
                // putObject cannot otherwise know.
                val metadata = ObjectMetadata().apply {
                    contentLength = photo.length()
                }

                val thumbnailMetaData = ObjectMetadata().apply {
                    contentLength = thumbnail.length()
                }

                val inputStreamFile: InputStream = FileInputStream(photo)
                // Blocking upload: the photo goes first, then the thumbnail. Any exception skips
                // the remaining steps, so local files are deleted only after both puts return.
                s3Client.putObject(
                    PutObjectRequest(
                        "onstation2.0-east2", path,
                        inputStreamFile, metadata
                    )
                )

                val inputStreamThumbnail: InputStream = FileInputStream(thumbnail)
                s3Client.putObject(
                    PutObjectRequest(
                        "onstation2.0-east2", thumbnailPathFormatted,
                        inputStreamThumbnail, thumbnailMetaData
                    )
                )
                photo.delete()
                thumbnail.delete()
            } catch (e: Exception) {
                e { e }
                toastError("Error uploading photo")
            }
        }

        /**
         * Uploads the video to "<videoPath>.mp4" and its thumbnail to thumbnailPath with
         * "-thumbnail" removed plus ".png", then deletes both local files. The uploads use the
         * same blocking putObject steps as uploadChatImage.
         */
        fun uploadChatVideo(
            videoPath: String,
            video: File,
            thumbnailPath: String,
            thumbnail: File
        ) {
            try {
                val s3Client = AmazonS3Client(
                    credentialsProvider,
                    Region.getRegion(Regions.US_EAST_1),
                    clientConfiguration
                )


                val path = "$videoPath.mp4"
                val thumbnailPathFormatted = thumbnailPath.replace("-thumbnail", "") + ".png"

                val metadata = ObjectMetadata().apply {
                    contentLength = video.length()
                }

                val thumbnailMetaData = ObjectMetadata().apply {
                    contentLength = thumbnail.length()
                }
                val inputStreamFile: InputStream = FileInputStream(video)
                // The video is sent before the thumbnail. If either put throws, neither local file
                // is deleted.
                s3Client.putObject(
                    PutObjectRequest(
                        "onstation2.0-east2", path,
                        inputStreamFile, metadata
                    )
                )

                val inputStreamThumbnail: InputStream = FileInputStream(thumbnail)
                s3Client.putObject(
                    PutObjectRequest(
                        "onstation2.0-east2", thumbnailPathFormatted,
                        inputStreamThumbnail, thumbnailMetaData
                    )
                )
                thumbnail.delete()

                video.delete()

            } catch (e: AmazonServiceException) {
                e { e }
                toastError("Error uploading video")
            } catch (e: Exception) {
                e { e }
                toastError("Error uploading video")
            }

        }
    }

    /**
     * Where downloadFile(activity, ...) finds a file in S3 (bucket, key folder, file name) and the
     * local directory it saves it to under the same file name.
     */
    class BucketInfo(val bucket: String, val folder: String, val localDir: String, val fileName: String)

    /**
     * Fallback listener for getFilesInBucket: it ignores state and progress, and on error it logs
     * the exception and shows a toast.
     */
    class ErrorReportingTransferListener() : TransferListener {

        override fun onStateChanged(id: Int, state: TransferState) {

        }

        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        }

        override fun onError(id: Int, ex: java.lang.Exception) {
            e { ex }
            toastError("Error downloading file")
        }

    }

}
