package com.nordara.onstation.ui.map

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.navigation.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoEditorFromMapTest {

    @Test
    fun cameraPhotoOpensInThePhotoEditor() {
        val app = RuntimeEnvironment.getApplication()
        // The device has a camera app.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        val activity = openMapOfNewProject()
        tapIcon(activity.findViewById(R.id.camera))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes its picture where the app asked, then returns.
        val file = app.contentResolver.openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
        file.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        idle(2)
        assertEquals(R.id.fragment_photo_editor, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }
}
