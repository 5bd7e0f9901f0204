package com.nordara.onstation

import java.io.File

/**
 * One Cloudinary tag's local copy: local is 1 when the file is on this device, and filePath is
 * where it sits, relative to the app's files directory.
 */
class ProjectTagModel(val local: Int, private val filePath: String) {

    /**
     * The full path of the file in the app's files directory.
     */
    fun getCorrectedFilePathString(): String? = File(App.ctx.filesDir, filePath).absolutePath
}
