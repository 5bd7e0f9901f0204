/*
 * Supplies the log message for a camera request made for a video.
 */
package com.nordara.onstation

internal object CameraVideoMessage : () -> String {
    override fun invoke() = "requested camera for video"
}
