/*
 * Drives the photo editor end to end under Robolectric. deviceWithACamera registers a camera app
 * and grants its permissions, and the app's camera button then starts a capture. takePicture plays
 * the camera's side: it writes a JPEG to the app's EXTRA_OUTPUT URI, returns RESULT_OK and waits
 * for navigation to reach the editor. Fixes from fix() feed the editor's station reading, and
 * strokes and taps edit the photo. Save ends in a chooser that wraps an ACTION_SEND, and its
 * stream is decoded and checked pixel by pixel. deviceWithACamera must run before the camera tap,
 * and takePicture must run right after it, because takePicture consumes the next activity the app
 * started for a result.
 */
package com.nordara.onstation.ui.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.idle
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder

/** The device has a camera app, and the user has allowed the camera and the location. */
fun deviceWithACamera() {
    val app = RuntimeEnvironment.getApplication()
    // Without a resolve entry for ACTION_IMAGE_CAPTURE the shadow package manager reports no
    // handler, so the app would find no camera app to start.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
    // Camera and both location permissions are granted before the app starts, so no permission
    // request stands between the tap and the capture.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}

/** The camera app's part: it writes a grey picture where the app asked (EXTRA_OUTPUT) and returns. */
fun takePicture(activity: MainActivity) {
    // This takes the intent the app started for a result and removes it from the queue; the
    // assertion fails here if that intent was not the capture.
    val capture = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
    // The picture goes through the app's own content resolver to the URI the app chose, which is
    // where the editor reads it back from.
    activity.contentResolver.openOutputStream(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
        // A uniform grey 640x480 frame gives the later pixel checks a known background, so strokes
        // and darkened bands can be told apart from the photo.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    // An empty result intent matches a camera that writes to EXTRA_OUTPUT and returns no data of
    // its own.
    shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
    // check throws "no photo editor" if the nav controller never reaches the editor within
    // waitUntil's limit.
    check(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_photo_editor }) { "no photo editor" }
}

/**
 * The first child of the primary navigation fragment is cast to the editor, so the cast throws
 * unless the editor is showing; call this only after takePicture.
 */
fun photoEditor(activity: MainActivity) =
    activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first() as PhotoEditorFragment

/** A finger stroke across a view at [heightFraction] of its height. */
fun stroke(view: View, heightFraction: Float) {
    // Every event shares the down time t, and each move comes 10 ms after the one before, so the
    // gesture reads as one continuous drag.
    val t = SystemClock.uptimeMillis()
    val y = view.height * heightFraction
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 4f, y, 0))
    // Ten moves step 5% of the width from the down point at 25%; for example, move 10 lands at
    // 0.25 + 10 × 0.05 = 0.75, the same x as the up event.
    for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, view.width * (0.25f + i * 0.05f), y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, view.width * 0.75f, y, 0))
    // Idling after the up event lets the view finish handling the stroke before the caller goes
    // on.
    idle()
}

/** How many pixels of [bitmap] pass [test] (every second row and column). */
fun pixels(bitmap: Bitmap, test: (Int) -> Boolean) =
    (0 until bitmap.height step 2).sumOf { y -> (0 until bitmap.width step 2).count { x -> test(bitmap.getPixel(x, y)) } }

/**
 * The fixed phone-sized screen keeps the editor's layout, and so the bands the pixel checks look
 * for, at predictable places.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// The editor shows the taken photo from its file:// URI through ImageDecoder, which decodes under the
// host's native graphics only (the legacy shadows hand ImageView no decoder for a file source).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorTest {

    @Test
    fun mapCameraPhotoIsDrawnOnStampedWithTheStationAndSavedForSharing() {
        deviceWithACamera()
        val activity = openMapOfNewProject()
        tapIcon(activity.findViewById(R.id.camera))
        takePicture(activity)
        val editor = photoEditor(activity)
        // 0.0005° of latitude is about 182 ft, so the regex allows a reading of 1+81 to 1+83, one
        // foot either side.
        fix(40.0005, -75.0)
        assertTrue(waitUntil { editor.currentStationFinderReadingForImage.matches(Regex("CL @ Sta. 1\\+8[1-3] CL")) })

        // A blue stroke taken back with undo, a yellow one, and a note.
        activity.findViewById<View>(R.id.draw).performClick()
        // Strokes are sent to the photo view itself, so their coordinates are fractions of that
        // view's measured size.
        val photo = activity.findViewById<View>(R.id.photo_editor_view)
        activity.findViewById<View>(R.id.blue).performClick()
        stroke(photo, 0.4f)
        // Undo is meant to take the blue stroke back, so the saved file is later required to hold
        // no strongly blue pixel.
        activity.findViewById<View>(R.id.drawing_undo).performClick()
        activity.findViewById<View>(R.id.yellow).performClick()
        // The yellow stroke at half height must reach the saved file.
        stroke(photo, 0.5f)
        activity.findViewById<View>(R.id.add_text).performClick()
        activity.findViewById<EditText>(R.id.enter_text).setText("Kerb cracked")

        // Save is expected to open a chooser whose EXTRA_INTENT is the real share.
        tapIcon(activity.findViewById(R.id.save))
        // peekNextStartedActivity lets the wait poll without taking the intent off the queue;
        // nextStartedActivity takes it on the next line.
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream is read back and decoded, so the checks below test the saved image and
        // not what the screen shows.
        val saved = activity.contentResolver.openInputStream(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { BitmapFactory.decodeStream(it) }
        // Blue above 200 with red below 80 counts as strong blue. pixels samples every second row
        // and column, so its counts cover about a quarter of the image.
        assertEquals(0, pixels(saved) { Color.blue(it) > 200 && Color.red(it) < 80 })
        // Yellow means high red and green with low blue; more than 50 sampled pixels shows the
        // stroke was drawn.
        assertTrue(pixels(saved) { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) < 80 } > 50)
        // The bands behind the date and note (top) and the station reading (bottom) darken the grey photo.
        val grey = Color.red(saved.getPixel(saved.width - 5, saved.height / 3))
        // The right edge a third of the way down is taken as bare grey. The top-right corner must
        // be at least 20 red levels darker than that, which shows the top band is there.
        assertTrue(Color.red(saved.getPixel(saved.width - 5, 5)) < grey - 20)
        // A point 150 px in and 60 px above the bottom must likewise be darker than the grey,
        // which puts it inside the station band.
        assertTrue(Color.red(saved.getPixel(150, saved.height - 60)) < grey - 20)
    }

    @Test
    fun mapCameraPhotoSavedBeforeAnyLocationFixIsSavedWithoutTheMap() {
        deviceWithACamera()
        val activity = openMapOfNewProject()
        tapIcon(activity.findViewById(R.id.camera))
        takePicture(activity)
        // No fix yet, so the editor has no map to stamp on the photo.
        tapIcon(activity.findViewById(R.id.save))
        // Reaching the chooser with no fix shows that saving does not wait for a location.
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun onSiteEditorShowsElevationAndTwoDigitStation_offersAlignmentsOnItsMap_andKeepsTheUsersChoice() {
        deviceWithACamera()
        // Points every 10 ft; A (stations rising southward, ending just north of the user) and B run 5 m east and west of CL.
        val activity = openMapOfNewProject("--interval", "10",
            "--alignment", "A=40.0006,-74.99994;40.0003,-74.99994", "--alignment", "B=40.0,-75.00006;40.0006,-75.00006")
        // On Site is turned on before the camera opens, so the editor is reached in on-site mode.
        tapIcon(activity.findViewById(R.id.on_off_site))
        tapIcon(activity.findViewById(R.id.camera))
        takePicture(activity)
        val editor = photoEditor(activity)
        // 0.00028° of latitude is about 0.00028 × 364,000 ≈ 102 ft, hence the 1+01 to 1+03 window
        // below.
        fix(40.00028, -75.0)
        assertTrue(waitUntil { editor.currentStationFinderReadingForImage.matches(Regex("CL @ Sta. 1\\+0[1-3] CL")) })
        // The fix carries an altitude of 100 m (see fix()), and 100 / 0.3048 ≈ 328 ft.
        assertEquals("Elev. 328 FT", text(activity, R.id.elevation_label))

        // 3 m east, A is nearest and CL next: the user picks; B is on the editor's small map too, under Other.
        val lastUpdate = PhotoEditorFragment::class.java.getDeclaredField("lastUpdate").apply { isAccessible = true }
        // The editor's private lastUpdate is read by reflection, and the poll waits until 500 ms
        // of wall-clock time have passed since it, so the next fix is not taken as too soon.
        waitUntil { System.currentTimeMillis() - lastUpdate.getLong(editor) >= 500 }
        // A later fix (the location service takes at most one a second).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.00028; longitude = -74.99996; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        // Two idle rounds, as in fix(), let the simulated location travel through the service to
        // the editor.
        idle(2)
        // At 40° latitude, 0.00004° of longitude is about 3.4 m. The user is then about 1.7 m from
        // A (at -74.99994) and 3.4 m from CL, close enough to both for ambiguousAlignment.
        assertTrue(waitUntil { editor.ambiguousAlignment })
        // B is farther away than A and CL, yet the Other control is still shown for it.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.other).visibility)
        // The user's pick holds, though the user stands past A's last station.
        activity.findViewById<TextView>(R.id.closest_station).performClick()
        // A ends at 40.0003, just north of the fix at 40.00028. The choice must still read A, so
        // the user's pick overrides the reading's own choice.
        assertEquals("A", editor.chosenAlignment)
    }

    @Test
    fun chatCameraPhotoIsEditedAndSentAsAPhotoMessage() {
        deviceWithACamera()
        val code = seedChatProject()
        val email = confirmedUser()
        // The flag's createdDate is passed to OtherClient, whose received list collects the chat
        // messages that are checked below.
        val (flag, _) = saveFlagFor(code, email, "Kerb $code")
        val other = OtherClient("${flag.createdDate}")
        // try/finally stops the other client even when an assertion fails.
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, "Kerb $code")
            chat.requireView().findViewById<ImageView>(R.id.camera).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // Take Photo
            takePicture(activity)
            // Only the "CL @ Sta. " prefix is checked here, not the station number.
            fix(40.005, -75.0)
            assertTrue(waitUntil { photoEditor(activity).currentStationFinderReadingForImage.startsWith("CL @ Sta. ") })

            tapIcon(activity.findViewById(R.id.save)) // "Send"
            // A longer limit is passed to waitUntil because the photo must be uploaded and sent
            // before the other client sees a message of type P.
            assertTrue(waitUntil(40) { other.received.any { it["type"].asString == "P" } })
            // The message text is URL-encoded. Once decoded, it is a storage key under the flag's
            // Flag & Chat folder and ends in .png.
            val key = URLDecoder.decode(other.received.first { it["type"].asString == "P" }["text"].asString, "UTF-8")
            assertTrue(key, key.startsWith("Chat Project $code/Flag & Chat/Kerb $code/Original/") && key.endsWith(".png"))
            // After sending, the app is back on the chat, not left in the editor.
            assertEquals(R.id.fragment_chat, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        } finally {
            other.stop()
        }
    }
}
