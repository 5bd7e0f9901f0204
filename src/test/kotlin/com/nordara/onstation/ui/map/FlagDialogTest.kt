package com.nordara.onstation.ui.map

import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.idle
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.views.EditFlagDialog
import com.nordara.onstation.views.FlagDialog
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The project's flags as stored in the DynamoDB stand-in. */
fun storedFlags(code: Int): List<FlagModelAWS> = AWSClient.instance.getMapper().scan(FlagModelAWS::class.java,
    DynamoDBScanExpression().withFilterExpression("projectCode = :code")
        .withExpressionAttributeValues(mapOf(":code" to AttributeValue().withS("$code")))).toList()

/** Adds a flag at the crosshair through the map's Add Flag button and the flag dialog; waits until it is drawn. */
fun addFlag(activity: MainActivity, title: String): FlagDialog {
    val fragment = mapFragment(activity)
    check(waitUntil { text(activity, R.id.station).isNotEmpty() }) { "no station under the crosshair" }
    // The map's first flag load (the user's flags, or the starter flag it makes) has finished.
    check(waitUntil(90) { MapFragment.newFlags != null }) { "flags not loaded" }
    idle(5)
    tapIcon(activity.findViewById(R.id.add_flag))
    activity.findViewById<View>(R.id.set_location).performClick()
    check(waitUntil { ShadowDialog.getLatestDialog() is FlagDialog }) { "no flag dialog: ${ShadowToast.getTextOfLatestToast()}" }
    val dialog = ShadowDialog.getLatestDialog() as FlagDialog
    dialog.findViewById<EditText>(R.id.add_title_edit_text).setText(title)
    dialog.findViewById<View>(R.id.add_flag_button).performClick()
    check(waitUntil(90) { fragment.kFlagsOverlay.graphics.any { "$title" in it.attributes["flag"].toString() } }) { "flag not drawn" }
    return dialog
}

fun tap(view: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle(1)
}

@RunWith(RobolectricTestRunner::class)
// A common phone width: on Robolectric's default 320dp screen the project's opening extent is over 3
// map units per dp, where the map keeps the station finder closed and Set Location is refused.
@Config(qualifiers = "w411dp-h891dp")
class FlagDialogTest {

    @Test
    fun flagAddedAtTheStationIsSavedAndDrawn() {
        val activity = openMapOfNewProject("--flag-type", "Safety:Hazard")
        val dialog = addFlag(activity, "Pothole")
        assertTrue(!dialog.isShowing)
        val flag = storedFlags(projectCode).single { it.title == "Pothole" }
        assertEquals("Pothole", flag.title)
        assertEquals("CL", flag.alignment)
        assertTrue(flag.station!!, flag.station!!.matches(Regex("3\\+6[3-5] CL")))
        val (lat, lon) = flag.location!!.split(",").map { it.toDouble() }
        assertEquals(40.001, lat, 0.0002); assertEquals(-75.0, lon, 0.0002)
    }

    @Test
    fun tappedFlagOpensItsCalloutAndAStatusEditIsSaved() {
        val activity = openMapOfNewProject()
        addFlag(activity, "Curb")
        val map = MapFragment.mapView!!
        // The flag stands at the centre of the map; its marker is drawn above that point.
        tap(map, map.width / 2f, map.height / 2f - 20)
        // The tapped flag is identified and its callout shows in the map.
        assertEquals("Curb", mapFragment(activity).flagModel?.title)
        assertTrue(map.findViewById<View>(R.id.enter_chat)?.isShown == true)
        tapIcon(map.findViewById(R.id.details))
        tapIcon(map.findViewById(R.id.edit))
        val edit = ShadowDialog.getLatestDialog() as EditFlagDialog
        edit.findViewById<RadioButton>(R.id.closed).performClick()
        edit.findViewById<TextView>(R.id.save_changes).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully edited flag" })
        assertEquals(FlagModelAWS.CLOSED, storedFlags(projectCode).single { it.title == "Curb" }.status)
    }
}
