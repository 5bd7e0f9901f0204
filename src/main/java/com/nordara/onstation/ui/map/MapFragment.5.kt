package com.nordara.onstation.ui.map

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.fullTrim
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import java.util.Date
import java.util.UUID

class MapFragment : Fragment() {

    // MARK: == Instance vars ==

    //View model
    private lateinit var mapViewModel: MapViewModel
    /**
     * When true, marker images skip layout inflation and use an error icon.
     */
    private var onDestroyCalled = false

    //da gear bar
    private var showFlagsOption = false
    var newFlagsOption = false
    var newChatsOption = false
    var openOption = false
    var closedOption = false
    var forceFlagUpdate = false

    var startDate: Date? = null
    var endDate: Date? = null
    val kDisplayTagFilters = HashSet<String>()

    private var kMostRecentDialog: AlertDialog? = null

    /**
     * Restores the flag filter options and the enabled GIS layers from the view model.
     */
    private fun loadFlagOptions() {
        //Get the view model flag option!
        mapViewModel.getFlagOptions()?.let { it ->
            log { "Loading flag options from view model" }
            startDate = it.startDate
            endDate = it.endDate
            showFlagsOption = it.showFlagsOption
            newFlagsOption = it.newFlagsOption
            newChatsOption = it.newChatsOption
            openOption = it.openOption
            closedOption = it.closedOption
            // Loaded tags are merged into the current set, so tags already present stay.
            kDisplayTagFilters.addAll(it.tagFilters)
            forceFlagUpdate = true

            // If we have our filter cells,
            // toggle their values as we just loaded our data model
            requireView().findViewById<RecyclerView>(R.id.display_group_recycler_view)?.adapter?.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.display_tags_recycler_view)?.adapter?.notifyDataSetChanged()

            log { "Flag options loaded" }

            /****
             * Update our views
             */
            showFlags()
        }

        if (mapViewModel.gisLayerEnabledStateMap.isNotEmpty()) {
            log { "Restoring enabled GIS layers" }
            // If the map or its layer list is null, nothing is restored and setupFeatureList() is
            // not called.
            mapView?.map?.operationalLayers?.let { operationalLayers ->
                for ((key, value) in mapViewModel.gisLayerEnabledStateMap.entries) {
                    if (value) {
                        log { "GIS layer $key is enabled" }
                        // Only keys that already have an id list are rebuilt. Each such key gets
                        // one new FeatureLayer per URL, and its old ids are replaced.
                        if (mapViewModel.gisLayerEnabledStateMap.containsKey(key) && mapViewModel.gisLayerUrlIds.containsKey(key) && mapViewModel.gisLayerEnabledStateMap[key]!!) {
                            val urls = mapViewModel.gisLayerUrls[key]
                            urls?.let {
                                val layers = mutableListOf<FeatureLayer>()
                                val urlIds = mutableListOf<String>()
                                for (url in it) {
                                    val urlFixed = fullTrim(url)
                                    val serviceFeatureTable = ServiceFeatureTable(urlFixed)
                                    val featureLayer = FeatureLayer(serviceFeatureTable)
                                    // A fresh random id is made per layer on every restore. The
                                    // ids stored under the key are what ties these layers back to
                                    // it.
                                    val layerId = UUID.randomUUID().toString()
                                    urlIds.add(layerId)
                                    featureLayer.id = layerId
                                    log { "Adding layer ${featureLayer.id} for $key, ${operationalLayers.size} operational layers" }
                                    layers.add(featureLayer)
                                }
                                // This overwrites any ids recorded earlier for the key, so only
                                // the layers added in this pass are listed.
                                mapViewModel.gisLayerUrlIds[key] = urlIds
                                // All layers for a key are added in one batch, after every URL has
                                // been turned into a layer.
                                operationalLayers.addAll(layers)
                            }
                        }
                    } else {
                        log { "GIS layer $key is disabled" }
                    }
                }

                setupFeatureList()
            }
        }
        if (mapViewModel.showFlagDetailsOnResume) {
            // showFlagDetailsOnResume stays true for 2000 ms after this, and is then cleared.
            Handler().postDelayed({
                mapViewModel.showFlagDetailsOnResume = false
            }, 2000)
        }
    }

    /**
     * Builds the marker image for a flag. With detail, shows the title and,
     * for a new flag, a "New flag!" status.
     */
    private fun getMarkerImageForFlag(flag: FlagModelAWS, hasDetail: Boolean, title: String?, hasNewChat: Boolean, isNewFlag: Boolean): BitmapDrawable {
        // Status 1 is open, 0 is closed and 2 is urgent, each with a chat variant. Any other
        // status uses the cancel button image.
        val image: Int = when (flag.status) {
            1 -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_open_with_chat
                }
                else -> {
                    R.drawable.flag_open
                }
            }
            0 -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_closed_with_chat
                }
                else -> {
                    R.drawable.flag_closed
                }
            }
            2 -> when (hasNewChat) {
                true -> {
                    R.drawable.flag_urgent_with_chat
                }
                else -> {
                    R.drawable.flag_urgent
                }
            }
            else -> R.drawable.button_cancel
        }

        // Once onDestroyCalled is set, no layout is inflated. A 100x100 error icon is returned
        // instead.
        if (!onDestroyCalled) {
            // Inflate the flag marker layout
            val flagPin = layoutInflater.inflate(R.layout.flag_view, null)

            //Set flag detail
            flagPin.findViewById<TextView>(R.id.flag_title).apply {
                if (hasDetail) {
                    // With detail on but a null title, the title keeps the visibility set in the
                    // layout.
                    title?.let {
                        visibility = View.VISIBLE
                        text = title
                    }
                } else visibility = View.INVISIBLE
            }

            //Set flag status
            flagPin.findViewById<TextView>(R.id.flag_status).apply {
                if (hasDetail) {
                    if (isNewFlag) {
                        text = "New flag!"
                        visibility = View.VISIBLE
                    } else visibility = View.INVISIBLE
                } else visibility = View.INVISIBLE
            }

            //Set flag image
            flagPin.apply { findViewById<ImageView>(R.id.flag_image).setImageDrawable(ActivityCompat.getDrawable(App.ctx, image)) }
            return BitmapDrawable(createBitmapFromView(activity, flagPin))
        } else {
            return BitmapDrawable(
                Bitmap.createBitmap(
                    ActivityCompat.getDrawable(
                        App.ctx,
                        R.drawable.ic_error_outline_white_24dp
                    )!!.toBitmap(100, 100, Bitmap.Config.ARGB_8888)
                )
            )
        }
    }

    /**
     * function to convert view to bitmap
     */
    private fun createBitmapFromView(context: Context?, view: View): Bitmap {
        if (context != null) {
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.measure(metrics.widthPixels, metrics.heightPixels)
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
            view.buildDrawingCache()
            // The bitmap takes the measured size of the view, so the wrap-content marker sets its
            // dimensions.
            val bitmap = Bitmap.createBitmap(
                view.measuredWidth, view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        } else {
            // With no activity (a null context), a 100x100 error icon is returned instead.
            return Bitmap.createBitmap(
                ActivityCompat.getDrawable(
                    App.ctx,
                    R.drawable.ic_error_outline_white_24dp
                )!!.toBitmap(100, 100, Bitmap.Config.ARGB_8888)
            )
        }
    }

    private var userLocation: Location? = null
    private var userLocationFinder = false
    private var showingStationingDialogAlready = false
    private var onSiteButtonBool = false
    private var projectLimitAlertBool = false
    private var askedIfOnProjectAndSaidYes = false
    private var askedIfOnProjectSecondTimeAndSaidYes = false

    //
    // Asks the user whether they are on the project when their location is outside it
    //
    private fun handleLocationUpdateOutsideProject() {
        log { "Location update outside project" }
        onSiteButtonBool = false
        projectLimitAlertBool = true
        // This guard stops a second dialog from stacking. It is set after show() and cleared only
        // by the two buttons.
        if (showingStationingDialogAlready == false) {
            val dialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)
            val dialogTitle = dialogView.findViewById<TextView>(R.id.onstation_dialog_title)
            dialogTitle.text = "Stationing Unavailable"
            val dialogMessage = dialogView.findViewById<TextView>(R.id.onstation_dialog_message)
            dialogMessage.text = "Select one of the options below."
            val firstVerticalButton = dialogView.findViewById<TextView>(R.id.first_vertical_button)
            firstVerticalButton.visibility = View.VISIBLE
            val firstVerticalButtonText =
                dialogView.findViewById<TextView>(R.id.first_vertical_button)
            firstVerticalButtonText.text = "I am on the project"
            val firstVerticalButtonReference: View =
                dialogView.findViewById<TextView>(R.id.first_vertical_button)
            firstVerticalButtonReference.setOnClickListener {
                // The first check always leaves askedIfOnProjectAndSaidYes true. Because of that,
                // both flags end up true after any tap.
                if (askedIfOnProjectAndSaidYes == false) {
                    askedIfOnProjectAndSaidYes = true
                }
                if (askedIfOnProjectAndSaidYes) {
                    askedIfOnProjectSecondTimeAndSaidYes = true
                }
                (activity as MainActivity?)?.requestLocationUpdates()
                showingStationingDialogAlready = false
                onSiteButtonBool = true
                projectLimitAlertBool = false
                dismissDialog()
            }
            val secondVerticalButton =
                dialogView.findViewById<TextView>(R.id.second_vertical_button)
            secondVerticalButton.visibility = View.VISIBLE
            val secondVerticalButtonText: TextView =
                dialogView.findViewById<TextView>(R.id.second_vertical_button)
            secondVerticalButtonText.text = "I am off site"
            val secondVerticalButtonReference: View =
                dialogView.findViewById<TextView>(R.id.second_vertical_button)
            secondVerticalButtonReference.setOnClickListener {
                // If mapView is null, none of this state is reset, and
                // showingStationingDialogAlready stays true. The dialog is still dismissed.
                mapView?.let { mapView ->
                    (activity as MainActivity?)?.removeLocationUpdates()
                    userLocation = null
                    userLocationFinder = false
                    if (view?.findViewById<OnStationCompoundButton>(R.id.gps_accuracy) != null) {
                        view?.findViewById<OnStationCompoundButton>(R.id.gps_accuracy)?.visibility =
                            View.GONE
                    }
                    view?.findViewById<OnStationCompoundButton>(R.id.on_off_site)?.text =
                        stringRes(R.string.on_site)
                    view?.findViewById<OnStationCompoundButton>(R.id.on_off_site)?.setImage(
                        R.drawable.button_location_tracking_black
                    )
                    // Turning off the user location setting is persisted, so it outlives this
                    // fragment.
                    TinyDB(App.ctx).putBoolean(stringRes(R.string.use_user_location), false)
                    mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
                    mapViewModel.showUserLocationOnMap = false
                    mapView.locationDisplay.stop()
                    snapToMapCenter()
                    showingStationingDialogAlready = false
                }
                dismissDialog()
            }
            // Back and outside taps cannot close the dialog, so a button must be chosen to clear
            // the guard flag.
            val alertDialog = AlertDialog.Builder(requireActivity())
                .setCancelable(false)
                .setView(dialogView)
                .create()
            // The dialog is kept so dismissDialog() can close it from either button.
            kMostRecentDialog = alertDialog
            alertDialog.window?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        App.ctx,
                        R.color.black_with_transparency
                    )
                )
            )
            alertDialog.show()
            (activity as MainActivity).setDialog75PercentWidth(alertDialog)
            showingStationingDialogAlready = true
        }
    }

    private fun dismissDialog() {
        kMostRecentDialog?.dismiss()
        kMostRecentDialog = null
    }

    companion object {
        /**
         * This is held in the companion object, so it is shared by every MapFragment instance
         * rather than owned by one.
         */
        var mapView: MapView? = null
    }

}
