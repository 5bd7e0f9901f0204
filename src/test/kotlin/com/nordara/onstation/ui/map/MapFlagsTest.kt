/*
 * Robolectric tests of the map's flags. They cover adding a flag at the crosshair and the callout
 * with its chat and details. They also cover edits and deletes, the starter flag saved while Play
 * Services are offline, the drawer's flag filters, and centring the map from the Messages tab. The
 * helpers read flags in two ways: as stored, scanned by project code, and as drawn in the
 * fragment's kFlagsOverlay, where each graphic carries its flag as JSON in the "flag" attribute.
 * Tests compare the two after each action. tapMap, openDetailsOfFlagAtCentre and toggleFilter
 * drive the UI, then idle so the main looper runs the work they trigger before anything is
 * asserted.
 */
package com.nordara.onstation.ui.map

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.gson.Gson
import com.jaygoo.widget.RangeSeekBar
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.idle
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.service.playServicesOffline
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.google.firebase.messaging.FirebaseMessaging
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

/** The flags drawn on the map now (the markers are redrawn on a worker thread, under the fragment's lock). */
fun drawnFlags(activity: MainActivity): List<FlagModelAWS> = mapFragment(activity).let { fragment ->
    synchronized(fragment) { fragment.kFlagsOverlay.graphics.toList() }.map { Gson().fromJson(it.attributes["flag"].toString(), FlagModelAWS::class.java) }
}

/**
 * A set, so comparisons ignore draw order and repeated titles collapse.
 */
fun drawnTitles(activity: MainActivity) = drawnFlags(activity).map { it.title }.toSet()

/** A finger tap on the map at a screen point. */
fun tapMap(x: Float, y: Float) {
    // The map view is held in MapFragment's companion; the double bang fails the test when none is
    // set.
    val map = MapFragment.mapView!!
    val t = SystemClock.uptimeMillis()
    // A down at time t and an up 50 ms later at the same point make a tap rather than a drag or
    // long press.
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    // Lets the map handle the tap before callers look for the callout.
    idle(1)
}

/** Taps the flag standing at the map centre (its marker is drawn above its point) and opens its details. */
fun openDetailsOfFlagAtCentre(activity: MainActivity, title: String) {
    val map = MapFragment.mapView!!
    // The tap lands 20 pixels above the centre because a marker is drawn above its point; with the
    // map centred on the flag, this hits its marker.
    tapMap(map.width / 2f, map.height / 2f - 20)
    // Waits until the fragment has picked this flag and the callout shows its details button.
    check(waitUntil { mapFragment(activity).flagModel?.title == title && map.findViewById<View>(R.id.details) != null }) { "no callout for $title" }
    tapIcon(map.findViewById(R.id.details))
}

/** Flips the drawer's flag filter toggle labelled [label] in [list]. */
fun toggleFilter(activity: MainActivity, list: Int, label: String) {
    // The rows are laid out first because drawer lists have no children until measured. single
    // fails the test if the label is missing or appears twice.
    laidOutRows(activity.findViewById<RecyclerView>(list)).map { it.findViewById<ToggleButton>(R.id.flag_item_toggle_button) }
        .single { it.text == label }.performClick()
    // Runs the redraw so callers can assert the drawn titles right after.
    idle()
}

@RunWith(RobolectricTestRunner::class)
// A common phone width: on Robolectric's default 320dp screen the project's opening extent is over 3
// map units per dp, where the map keeps the station finder closed and Set Location is refused.
@Config(qualifiers = "w411dp-h891dp")
class MapFlagsTest {

    @Test
    fun flagAddedAtTheCrosshairNeedsATitleIsSavedAndDrawn_selectFlagPicksAFlagItem() {
        // nanoTime modulo 100000 gives a type name unlikely to match one left in the store by an
        // earlier test.
        val type = "Hazard${System.nanoTime() % 100000}"
        // A user with a flag (a new user's map makes and saves a starter flag on its first loads).
        val activity = openMapOfNewProject("--flag-type", "Safety:$type") { code, email -> saveFlagFor(code, email, "Manhole", location = "40.0005,-75.0") }
        // A station text and the saved flag on the map show that the project and its flags have
        // loaded.
        check(waitUntil(60) { text(activity, R.id.station).isNotEmpty() && "Manhole" in drawnTitles(activity) }) { "map not ready" }
        tapIcon(activity.findViewById(R.id.add_flag))
        // Set Location in add mode opens the flag dialog; if the map refuses, the failure message
        // carries the latest toast.
        activity.findViewById<View>(R.id.set_location).performClick()
        check(waitUntil { ShadowDialog.getLatestDialog() is FlagDialog }) { "no flag dialog: ${ShadowToast.getTextOfLatestToast()}" }
        val dialog = ShadowDialog.getLatestDialog() as FlagDialog
        // A save with an empty title is refused with a toast, and the dialog stays open.
        dialog.findViewById<View>(R.id.add_flag_button).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Enter a flag title" } && dialog.isShowing)
        dialog.findViewById<EditText>(R.id.add_title_edit_text).setText("Cracked kerb")
        dialog.findViewById<View>(R.id.add_flag_button).performClick()

        assertTrue(waitUntil(60) { "Cracked kerb" in drawnTitles(activity) })
        // single also fails if the flag was saved twice.
        val flag = storedFlags(projectCode).single { it.title == "Cracked kerb" }
        assertEquals("CL", flag.alignment)
        // The flag takes the crosshair's station. The map opens on the middle of the alignment
        // from 40.0 to 40.002, about 364 of its roughly 729 ft, which is station 3+64 on CL; the
        // regex allows 3+63 to 3+65.
        assertTrue(flag.station!!, flag.station!!.matches(Regex("3\\+6[3-5] CL")))
        // The location is stored as "lat,lon" text, so "40.001,-75.0" splits into 40.001 and
        // -75.0.
        val (lat, lon) = flag.location!!.split(",").map { it.toDouble() }
        assertEquals(40.001, lat, 0.0002); assertEquals(-75.0, lon, 0.0002)

        // Add-flag mode's Select Flag lists the project's flag items; a tap picks one and returns to the map.
        tapIcon(activity.findViewById(R.id.add_flag))
        tapIcon(activity.findViewById(R.id.select_flag))
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // Select Flag moves to the add-flag destination, where the flag items are listed.
        assertEquals(R.id.nav_add_flag, nav.currentDestination?.id)
        laidOutRows(activity.findViewById(R.id.add_flag_recyclerview))
            .single { it.findViewById<TextView>(R.id.category_name).text == "Safety: $type" }.performClick()
        assertTrue(waitUntil { nav.currentDestination?.id == R.id.fragment_map })
        // The picked item is handed back through the activity-scoped MapViewModel, so it is still
        // there after navigating back to the map.
        assertEquals(type, ViewModelProvider(activity).get(MapViewModel::class.java).selectedFlagItem?.flagName)
    }

    @Test
    fun tappedFlagShowsItsChatAndDetails_statusEditAndDeleteAreStoredAndRedrawn() {
        // Declared lateinit because they are set inside the before callback, which runs ahead of
        // sign-in.
        lateinit var curb: FlagModelAWS
        lateinit var other: OtherClient
        val activity = openMapOfNewProject { code, email ->
            curb = saveFlagFor(code, email, "Curb", location = "40.001,-75.0").first
            saveFlagFor(code, email, "Drain", location = "40.001,-75.003")
            // A second client, built on the flag's createdDate, sends one message on it before
            // sign-in, so the callout has history to show.
            other = OtherClient("${curb.createdDate}").apply { send("${curb.createdDate}", "sam@example.com", "Sam", "Mind the gap") }
        }
        try {
            assertTrue(waitUntil(60) { drawnTitles(activity) == setOf("Curb", "Drain") })
            // The callout opens on the flag's chat history.
            val map = MapFragment.mapView!!
            // Curb lies at the alignment's middle, where the map opens, so a tap just above the
            // centre hits its marker.
            tapMap(map.width / 2f, map.height / 2f - 20)
            assertTrue(waitUntil {
                // The poll returns false while the callout has no chat list yet.
                val chats = map.findViewById<RecyclerView>(R.id.chats_recyclerview) ?: return@waitUntil false
                laidOutRows(chats).any { it.findViewById<TextView>(R.id.message_bubble)?.text == "Mind the gap" }
            })
            tapIcon(map.findViewById(R.id.details))
            assertEquals("Curb", map.findViewById<TextView>(R.id.flag_title).text)
            assertEquals("Open", map.findViewById<TextView>(R.id.status_value).text)

            // Edit: the status is stored (also after a look at the tag pane) and the map redraws the flag with it.
            tapIcon(map.findViewById(R.id.edit))
            val edit = ShadowDialog.getLatestDialog() as EditFlagDialog
            edit.findViewById<RadioButton>(R.id.closed).performClick()
            // Opening and cancelling the tag search before saving checks that the chosen status
            // survives that detour.
            edit.findViewById<View>(R.id.search_tags_btn).performClick()
            edit.findViewById<View>(R.id.add_tag_cancel).performClick()
            edit.findViewById<TextView>(R.id.save_changes).performClick()
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully edited flag" })
            // The stored status is checked first, then the redraw, which comes from a later load.
            assertEquals(FlagModelAWS.CLOSED, storedFlags(projectCode).single { it.title == "Curb" }.status)
            assertTrue(waitUntil { drawnFlags(activity).any { it.title == "Curb" && it.status == FlagModelAWS.CLOSED } })

            // Delete (the map is centred on the flag again): gone from the store and the map.
            assertTrue(waitUntil { Math.abs(mapCenter().y - 40.001) < 0.00005 })
            openDetailsOfFlagAtCentre(activity, "Curb")
            tapIcon(map.findViewById(R.id.edit))
            (ShadowDialog.getLatestDialog() as EditFlagDialog).findViewById<TextView>(R.id.delete_flag).performClick()
            // The delete asks for confirmation in a second dialog; its positive button carries out
            // the delete.
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive_button).performClick()
            assertTrue(waitUntil { storedFlags(projectCode).none { it.title == "Curb" } })
            // The removal reaches the map only on a later load, hence the longer wait.
            assertTrue(waitUntil(30) { drawnTitles(activity) == setOf("Drain") })
            // Each load of the flags replaces the fragment's copy of them.
            val fragment = mapFragment(activity)
            // Under the kFlags lock, checks that no createdDate appears twice in kFlagsCopy, which
            // would happen if loads were appended rather than replaced.
            assertTrue(synchronized(fragment.kFlags) { fragment.kFlagsCopy.size == fragment.kFlagsCopy.distinctBy { it.createdDate }.size })
        } finally {
            // The other client is stopped even when an assertion fails, so it does not outlive the
            // test.
            other.stop()
        }
    }

    @Test
    fun aNewUsersMapWhilePlayServicesAreOfflineSavesTheStarterFlagsUserWithoutAToken() {
        var email = ""
        // The token is fetched before it is deleted, so the delete removes one that exists and
        // leaves the device with none.
        FirebaseMessaging.getInstance().token.let { check(waitUntil { it.isComplete }) }
        FirebaseMessaging.getInstance().deleteToken().let { check(waitUntil { it.isComplete }) }
        // playServicesOffline is global state; the finally block resets it so later tests run
        // online.
        playServicesOffline = true
        try {
            openMapOfNewProject { _, user -> email = user }
            val byEmail = DynamoDBScanExpression().withFilterExpression("email = :email")
                .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(email)))
            // Passes once the starter flag is stored and the user's membership for it has a null
            // or empty device token.
            assertTrue(waitUntil(60) {
                val starter = storedFlags(projectCode).firstOrNull { it.title == "My First Flag" }
                starter != null && AWSClient.instance.getMapper().scan(FlagUserAWS::class.java, byEmail)
                    .any { it.flagId == starter.createdDate && it.deviceToken.isNullOrEmpty() }
            })
        } finally {
            playServicesOffline = false
        }
    }

    @Test
    fun flagFiltersHideAndShowFlags() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        val activity = openMapOfNewProject { code, email ->
            saveFlagFor(code, email, "Old", location = "40.0005,-75.0", tags = "Drainage", created = now - 10 * day)
            saveFlagFor(code, email, "New", location = "40.001,-75.0", tags = "Drainage", created = now)
            // Closed, seen, no new chat: none of the default filters (new flags, new chats) shows it.
            saveFlagFor(code, email, "Done", location = "40.0015,-75.0", status = 0, tags = "Paving", created = now - day, isNewFlag = "0")
        }
        // Done is hidden by default because it is closed, seen and has no new chat.
        assertTrue(waitUntil(60) { drawnTitles(activity) == setOf("Old", "New") })
        tapIcon(activity.findViewById(R.id.display))
        activity.findViewById<RadioButton>(R.id.flags).performClick()
        val master = activity.findViewById<Switch>(R.id.show_flags_button)
        master.performClick()  // on: the filters show
        assertEquals(setOf("Old", "New"), drawnTitles(activity))

        // Turning on the Closed filter adds Done.
        toggleFilter(activity, R.id.display_group_recycler_view, "Closed")
        assertEquals(setOf("Old", "New", "Done"), drawnTitles(activity))
        // Toggling the Drainage tag leaves only Drainage flags, so the Paving-tagged Done drops
        // out.
        toggleFilter(activity, R.id.display_tags_recycler_view, "Drainage")
        assertEquals(setOf("Old", "New"), drawnTitles(activity))
        // The range starts 5 of its 10 days after the oldest flag.
        activity.findViewById<RangeSeekBar>(R.id.date_range_seekbar).setProgress(5f, 10f)
        assertEquals(setOf("New"), drawnTitles(activity))

        master.performClick()  // off: no flags
        assertEquals(emptySet<String>(), drawnTitles(activity))
        // Turning the master switch back on restores the filters set before it was turned off.
        master.performClick()
        assertEquals(setOf("New"), drawnTitles(activity))
    }

    @Test
    fun flagOpenedFromTheMessagesTabCentresTheMapOnIt() {
        val activity = openMapOfNewProject { code, email -> saveFlagFor(code, email, "Culvert", location = "40.0018,-75.0004") }
        assertTrue(waitUntil(60) { "Culvert" in drawnTitles(activity) })
        val list = openMessagesTab(activity, "Culvert")
        // Tapping the row's flag image, not the row itself, returns to the map on that flag.
        rowOf(list, "Culvert")!!.findViewById<View>(R.id.flag_image).performClick()
        // x is longitude, so x + 75.0004 near zero means the centre is at -75.0004.
        assertTrue(waitUntil {
            activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_map &&
                Math.abs(mapCenter().y - 40.0018) < 0.00005 && Math.abs(mapCenter().x + 75.0004) < 0.00005
        })
    }
}
