package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import android.view.View
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.MainActivity
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.log
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.stringRes
import com.nordara.onstation.views.OnStationCompoundButton

class MapFragment : Fragment() {

    // Manage user position from the screen or by GPS
    private var forceSnapToUserLocation: Boolean = false
    private var snapToUserLocation: Boolean = false

    /**
     * Kept in the companion, so these values are shared by every MapFragment instance and survive
     * a view or fragment re-creation until something overwrites them.
     */
    companion object {
        var mapView: MapView? = null
        var csv: List<List<String>>? = null
        var projectName: String? = null
        var projectCode: String? = null
        var IS_LOAD_FLAG_FROM_MESSAGE: Boolean = false
        var isItemSizeTwo: Boolean = true
        var isItemSizeFour: Boolean = true
        var myBitmap: Bitmap? = null
        var getAlignment: String? = null
        var getStation: String? = null
        var getStationLong: Long? = null
        var lastMessageToUpdate: String? = null
        var pointy: Point? = null
        var getLat: String? = null
        var getLong: String? = null
        var newFlags: ArrayList<FlagModelAWS>? = null
        var kCurrentFlagUserEntries: HashMap<Long, FlagUserAWS> = HashMap()
        var kUserDetails: HashMap<String, UserProfileAWS> = HashMap()
    }

    /**
     * The button's label holds the site state, and each click moves it one step: on_site → center
     * → off_site → on_site.
     */
    inner class OnOffSiteClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val db = TinyDB(App.ctx)
            // Throws if the click arrives after the fragment's view is gone.
            val onOff = view!!.findViewById<OnStationCompoundButton>(R.id.on_off_site)

            when {
                // center the map on the user location
                onOff.text() == stringRes(R.string.center) -> {
                    log { "map-fragment, on/off site click listener: function 'center'." }
                    onOff.setText(stringRes(R.string.off_site))
                    // Forces a snap even if automatic snapping is off. After this the label reads
                    // off_site, so the next click turns tracking off.
                    forceSnapToUserLocation = true
                    snapToUserLocation()
                }
                // user is going ON site, change message, enable location and tracking
                onOff.text() == stringRes(R.string.on_site) -> {
                    log { "map-fragment, on/off site click listener: function 'onSite'." }
                    onOff.setText(stringRes(R.string.center))
                    // Persists the choice so it outlasts this screen.
                    db.putBoolean(stringRes(R.string.use_user_location), true)
                    (activity as MainActivity).requestLocationUpdates()

                    onOff.setImage(R.drawable.button_location_tracking_green)
                    // Skipped when no map view is set.
                    mapView?.locationDisplay?.startAsync()
                    mapViewModel.setShowUserLocationOnMap(true)
                    snapToUserLocation = true
                    forceSnapToUserLocation = true
                    snapToUserLocation()
                    mapViewModel.setLocationEnabledByUser(true)
                }
                // user is going OFF site, change message, disable location and tracking
                // except if service is NOT running (case where GPS is disabled in device settings)
                onOff.text() == stringRes(R.string.off_site) && LocationUpdatesService.RUNNING -> {
                    // If the fragment is detached, nothing runs and the label stays off_site.
                    activity?.let {
                        db.putBoolean(stringRes(R.string.use_user_location), false)
                        (it as MainActivity).removeLocationUpdates()
                        log { "map-fragment, on/off site click listener: function 'offSite'." }
                        onOff.setText(stringRes(R.string.on_site))

                        onOff.setImage(R.drawable.button_location_tracking_black)
                        mapView?.locationDisplay?.stop()
                        view!!.findViewById<OnStationCompoundButton>(R.id.gps_accuracy).visibility =
                            View.INVISIBLE
                        mapViewModel.setShowUserLocationOnMap(false)
                        snapToMapCenter()
                        closeStationFinder()
                        mapViewModel.setLocationEnabledByUser(false)
                    }
                }
                else -> {
                    // Reached for any other label, or for off_site while the service is stopped.
                    // It only logs.
                    log {
                        "map-fragment, on/off site click listener: function 'offSite'. " +
                                "onOffSiteButton.text is neither: /" + stringRes(R.string.on_site) + "/, /" +
                                stringRes(R.string.off_site) + "/ nor /" + stringRes(R.string.center) + "/." +
                                "\nserviceRunning? /" + LocationUpdatesService.RUNNING + "/" +
                                "\naccuracy >> warning? /" +
                                onOff.findViewById<OnStationCompoundButton>(R.id.gps_accuracy)?.tag
                    }
                }
            }
        }
    }

}
