/*
 * Forwards the video and thumbnail files, each with its own path, unchanged to
 * S3Utils.uploadChatVideo.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.network.S3Utils
import java.io.File

suspend fun uploadVideoMessage(
    pathOriginal: String,
    videoFile: File,
    pathThumbnail: String,
    thumbnailFile: File
) {

    S3Utils.uploadChatVideo(
        pathOriginal,
        videoFile,
        pathThumbnail,
        thumbnailFile
    )
}
