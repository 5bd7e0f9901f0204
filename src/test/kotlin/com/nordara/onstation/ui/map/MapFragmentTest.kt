/*
 * Map-area helpers shared by the map tests, plus two tests of the map screen itself.
 * openMapOfNewProject builds the starting state: a freshly seeded project with a north-running CL
 * alignment and a confirmed user. It then adds any data made in the before callback, signs in,
 * downloads the project's files through S3Utils, and makes the project current before selecting
 * the Map tab. It stores the code in the global projectCode, which tests use to scan the store, so
 * that value belongs to the latest call. The other helpers tap icons, read texts, project the map
 * centre to WGS84 and lay out RecyclerViews so their rows exist.
 */
package com.nordara.onstation.ui.map

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.idle
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.seed
import com.nordara.onstation.signIn
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import java.util.concurrent.atomic.AtomicInteger

// Area helpers (map): a signed-in user with a fresh project whose files are downloaded and which is made
// current through the app's own S3Utils and ProjectsViewModel (the Projects flow is tested elsewhere), then
// the Map tab opened as a user does.

/**
 * Seeds a fresh project (extra seed arguments appended), runs [before] with its code and the new user's
 * e-mail (data the user has before signing in), signs in, makes it current and opens the Map tab.
 */
var projectCode = 0

fun openMapOfNewProject(vararg extra: String, before: (code: Int, email: String) -> Unit = { _, _ -> }): MainActivity {
    // nanoTime modulo a million gives a code of at most six digits that differs between tests in
    // one run.
    val code = (System.nanoTime() % 1000000).toInt()
    projectCode = code
    // The map keeps the last loaded flags in its companion; a new process would start without them.
    MapFragment.newFlags = null
    val name = "Map $code"
    // The alignment runs from 40.0,-75.0 to 40.002,-75.0 along one meridian, which puts its middle
    // at 40.001,-75.0.
    seed("--project", name, "--code", "$code", "--licensed", "N",
        "--alignment", "CL=40.0,-75.0;40.002,-75.0", *extra)
    val email = confirmedUser()
    // Runs before sign-in so its data is already there on the app's first load.
    before(code, email)
    val activity = signIn(email)
    val projects = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
    check(waitUntil { projects.getProjectByCode(code) != null }) { "project $code not in the index" }
    val done = AtomicInteger()
    // The download runs on a separate thread while this thread polls; the listener counts the
    // transfers that reach COMPLETED.
    Thread {
        S3Utils.getFilesForProject(name, object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) { if (state == TransferState.COMPLETED) done.incrementAndGet() }
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
            override fun onError(id: Int, ex: Exception?) {}
        })
    }.start()
    // Two completed transfers count as the project files being present. Errors are not counted, so
    // a failed download ends in this check failing.
    check(waitUntil { done.get() >= 2 }) { "project files not downloaded" }
    // The arrays are built from the downloaded files before the project is added and enabled,
    // which makes it current.
    projects.makeArraysForProject(name)
    projects.addAndEnableProject(code)
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_map
    // Gives the map time to load the project before tests inspect it.
    idle(3)
    return activity
}

/**
 * The map is the first child of the navigation host, which is the primary navigation fragment; the
 * cast fails if another screen is showing.
 */
fun mapFragment(activity: MainActivity) =
    activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first() as MapFragment

/** Taps an OnStationCompoundButton where it takes taps: its icon. */
fun tapIcon(button: View) {
    // Searches the button's view tree depth-first and returns its first ImageView, or null if it
    // has none.
    fun icon(v: View): View? = if (v is ImageView) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { icon(g.getChildAt(it)) } }
    icon(button)!!.performClick()
    idle()
}

fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** The map centre in WGS84 (x = longitude, y = latitude). */
fun mapCenter(): Point = MapFragment.mapView!!.let {
    // centerX and centerY are in the map's spatial reference; projecting them to WGS84 gives
    // degrees, for example latitude 40.001 at the alignment's middle.
    GeometryEngine.project(Point(it.centerX, it.centerY, it.map.spatialReference), SpatialReferences.getWgs84()) as Point
}

/** The rows of the drawer's GIS layer list, laid out. */
fun gisRows(activity: MainActivity): List<View> = laidOutRows(activity.findViewById(R.id.map_drawer_gis_recycler_view))

/** The rows of a list, laid out (lists in a closed drawer or a new screen have none yet). */
fun laidOutRows(list: RecyclerView): List<View> {
    // Measures the list at 600 wide and at most 2000 high, then lays it out so the RecyclerView
    // creates row views. Only rows that fit in that area are returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 600, 2000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {

    @Test
    fun mapOpensOnTheProjectWithTheStationUnderTheCrosshair() {
        val activity = openMapOfNewProject()
        // The alignment runs north from 40.0,-75.0 for about 729 ft; the map opens on its middle.
        val center = mapCenter()
        // The tolerance is 0.0002 degrees on each axis.
        assertEquals(40.001, center.y, 0.0002)
        assertEquals(-75.0, center.x, 0.0002)
        assertEquals("CL", text(activity, R.id.alignment_label))
        assertTrue(text(activity, R.id.station), text(activity, R.id.station).matches(Regex("3\\+6[3-5] CL")))
        // The default "Stationing" layer of mapIndex.csv is on the map.
        assertEquals(1, MapFragment.mapView!!.map.operationalLayers.size)
    }

    @Test
    fun drawerTurnsAGisLayerOnAndOff() {
        // Two --map-layer arguments put two layers in the project's map index.
        val activity = openMapOfNewProject("--map-layer", "Stationing=https://example.com/s/FeatureServer/0",
            "--map-layer", "Roads=https://example.com/r/FeatureServer/0")
        val layers = MapFragment.mapView!!.map.operationalLayers
        tapIcon(activity.findViewById(R.id.display))
        // Each row is tagged with its layer's name.
        val roads = gisRows(activity).first { it.tag == "Roads" }
        roads.performClick(); idle()
        assertEquals(2, layers.size)
        // The added layer is the one whose service URL contains "/r/", the Roads service.
        assertTrue(layers.any { (it as com.esri.arcgisruntime.layers.FeatureLayer).featureTable.let { t -> (t as com.esri.arcgisruntime.data.ServiceFeatureTable).uri.contains("/r/") } })
        roads.performClick(); idle()
        assertEquals(1, layers.size)
    }
}
