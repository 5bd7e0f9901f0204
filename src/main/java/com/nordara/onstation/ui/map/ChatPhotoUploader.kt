/*
 * Passes the original photo and its thumbnail, with their paths, to S3Utils in one upload call.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.network.S3Utils
import java.io.File

internal fun uploadChatPhoto(
    pathOriginal: String,
    original: File,
    pathThumbnail: String,
    thumbnail: File,
) {
    S3Utils.uploadChatImage(
        pathOriginal,
        original,
        pathThumbnail,
        thumbnail,
    )
}
