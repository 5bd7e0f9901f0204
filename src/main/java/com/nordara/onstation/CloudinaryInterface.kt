/*
 * Implementers say whether a tag's image is stored locally and where it is, and expose the
 * activity they run in.
 */
package com.nordara.onstation

import android.app.Activity

/**
 * Lookup of images that are kept on this device under their Cloudinary tag.
 */
interface CloudinaryInterface {

    val activity: Activity

    fun isTagLocal(cloudinaryTag: String): Boolean

    fun getCorrectedFilePath(cloudinaryTag: String): String?
}
