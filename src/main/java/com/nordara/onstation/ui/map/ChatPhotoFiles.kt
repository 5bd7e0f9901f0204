/*
 * Covers the storage side of chat photos: a local cache folder, PNG writing and a blocking S3
 * upload. The two writers share no state. writeBitmapToFile produces a PNG file that
 * writeFileToAWS can send, and the upload outcome reaches the caller only through its callback.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.PutObjectResult
import com.nordara.onstation.App
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Local files and S3 uploads of chat photos. Images are stored as PNG, and an upload key gets
 * ".png" appended, which is where ChatAdapter looks for the original and its thumbnail.
 */
internal object ChatPhotoFiles {

    /**
     * Folder for local work files of chat media.
     */
    val outputDirectory: File
        get() = App.ctx.cacheDir

    /**
     * Writes the bitmap as PNG over the file. Does nothing when file is null.
     */
    fun writeBitmapToFile(bitmap: Bitmap, file: File?) {
        if (file == null) return
        // Creates any missing parent folders first. The false flag truncates an existing file
        // instead of appending to it.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        FileOutputStream(file, false).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Uploads the file under key + ".png" and blocks until S3 answers, so it must run off the main
     * thread. The callback gets the result, or null and the exception on failure.
     */
    fun writeFileToAWS(file: File, key: String, callback: (PutObjectResult?, Exception?) -> Unit) {
        try {
            // A new client is built on every call, with up to three retries and 35-second connect
            // and socket timeouts (35 * 1000 ms).
            val s3Client = AmazonS3Client(
                CognitoCredentialsProvider("us-east-1:00000000-0000-0000-0000-000000000000", Regions.US_EAST_1),
                Region.getRegion(Regions.US_EAST_1),
                ClientConfiguration().apply {
                    maxErrorRetry = 3
                    connectionTimeout = 35 * 1000
                    socketTimeout = 35 * 1000
                }
            )
            // Setting the length up front lets the client stream the file without buffering it to
            // measure it.
            val metadata = ObjectMetadata().apply { contentLength = file.length() }
            val result = FileInputStream(file).use {
                // use closes the stream when the block returns, after putObject has finished
                // reading it.
                s3Client.putObject(PutObjectRequest("onstation2.0-east2", "$key.png", it, metadata))
            }
            callback(result, null)
        } catch (e: Exception) {
            callback(null, e)
        }
    }
}
