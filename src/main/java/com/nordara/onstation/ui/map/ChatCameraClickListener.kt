/*
 * Handles the chat's camera button by offering a camera or gallery choice in a list dialog. The
 * camera path first starts location updates if the service is not running, then checks the camera
 * permission. Only with the permission granted does it launch the capture intent and record a
 * "Pictures Taken" analytics event with the project, organization and user values read from
 * preferences. The gallery path is left entirely to ChatFragment.openGallery.
 */
package com.nordara.onstation.ui.map

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.amplifyframework.analytics.AnalyticsEvent
import com.nordara.onstation.App
import com.nordara.onstation.CameraPhotoMessage
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.log
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.stringRes
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

/**
 * A factory, so callers get a plain View.OnClickListener without naming the class.
 */
internal fun cameraClickListener(fragment: ChatFragment): View.OnClickListener = ChatCameraClickListener(fragment)

/**
 * The chat's camera button: the user picks a new photo from the camera, which then goes through the
 * photo editor, or one from the gallery, which is sent as it is. Without the camera permission,
 * MainActivity asks for it and its "allowedCamera" broadcast starts the camera.
 */
internal class ChatCameraClickListener(private val fragment: ChatFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If the fragment has no activity, the tap does nothing. A host that is not MainActivity
        // throws on the cast.
        val activity = fragment.activity as MainActivity? ?: return
        AlertDialog.Builder(activity)
            .setItems(arrayOf("Take Photo", "Choose from Gallery")) { _, which ->
                if (which == 0) {
                    takePhoto(activity)
                } else {
                    fragment.openGallery()
                }
            }
            .create()
            .show()
    }

    private fun takePhoto(activity: MainActivity) {
        // The photo editor stamps the picture with the location, so location updates must run.
        if (!LocationUpdatesService.RUNNING) {
            activity.requestLocationUpdates()
        }
        // Without the permission the method returns before capturing, so this tap logs no
        // analytics event.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestCameraPermissions(ChatFragment.CAMERA_CODE)
            return
        }
        log(CameraPhotoMessage)
        fragment.dispatchTakePictureIntent()

        // These values are read after the capture intent is sent, and they feed only the event.
        val userName = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))
        val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
        val org = SharedPrefUtils.getStringData(activity, "organizationName")
        // The event is recorded only when an organization name is stored.
        if (!org.isNullOrBlank()) {
            log(
                PictureTakenAnalytics(
                    AnalyticsEvent.builder()
                        .name("Pictures Taken")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", org)
                        .addProperty("User Email", userName)
                        .build()
                )
            )
        }
    }
}
