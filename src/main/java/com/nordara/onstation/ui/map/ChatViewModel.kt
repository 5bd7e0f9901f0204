/*
 * ViewModel keeping photo state across configuration changes; clearData resets the flag and recent
 * path.
 */
package com.nordara.onstation.ui.map

import android.net.Uri
import androidx.lifecycle.ViewModel

class ChatViewModel: ViewModel() {
    var usePhotoJustTaken = false

    var mostRecentPhotoPath: String? = null

    /**
     * Reading any of these lateinit fields before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentPhotoPath: String
    lateinit var currentPhotoUuid: String
    lateinit var currentPhotoUri: Uri

    /**
     * Leaves the lateinit photo fields holding their last values.
     */
    fun clearData() {
        usePhotoJustTaken = false
        mostRecentPhotoPath = null
    }
}
