/*
 * Supplies the log message for a camera request made for a photo.
 */
package com.nordara.onstation

internal object CameraPhotoMessage : () -> String {
    override fun invoke() = "requested camera for photo"
}
