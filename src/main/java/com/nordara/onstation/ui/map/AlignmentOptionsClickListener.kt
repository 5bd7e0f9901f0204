/*
 * Shows a single-choice dialog that lists optionsList and turns the alignment the user picks into
 * that alignment's closest-station entry. The OK handler reads
 * fragment.mostRecentClickedAlignment, the last tapped name, and looks it up in
 * closestStationFromEachAlignment. It then writes fragment.chosenAlignment and rebuilds the
 * station finder. While the dialog is open, fragment.stopSetup is true. Each button clears it,
 * sets forceStationFinderUpdate, calls setUpStationFinder and then dismissChooseAlignmentDialog,
 * in that order. The dialog is kept in fragment.mostRecentChooseAlignmentDialog so the fragment
 * can dismiss it later.
 */
package com.nordara.onstation.ui.map

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.mapping.view.MapView
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.log

/**
 * Opens the options picker built from optionsList in its given order. OK maps the tapped name to
 * the closest station of that alignment.
 */
private class AlignmentOptionsClickListener(
    private val optionsList: List<String>,
    private val closestStationFromEachAlignment: LinkedHashMap<String, AlignmentIndex>,
    private val mainLoc: Location?,
    private val alignmentLabelList: List<AlignmentIndex>,
    private val fragment: MapFragment,
    private val alignmentLabelListString: String,
    private val alignmentLabelsMap: String,
    private val map: MapView,
    private val useUserLocation: Boolean,
    private val mapCenterPoint: Point,
    private val showElevation: Boolean,
    private val nr: SpatialReference,
    private val tinyDB: TinyDB,
    private val currentProject: String,
    private val extent: Envelope
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Holder for the OK handler's lookup result. It stays null until OK is pressed.
        var userChoseAlignment: AlignmentIndex? = null

        // Builds the dialog from the shared onstation_dialog layout. The message is hidden so the
        // list fills the body, and the title keeps whatever the layout gives it.
        val optionsDialogueView = fragment.layoutInflater.inflate(R.layout.onstation_dialog, null)
        val optionsMessage: TextView = optionsDialogueView.findViewById(R.id.onstation_dialog_message)
        optionsMessage.visibility = View.INVISIBLE
        val optionsMiddleRightButton: TextView = optionsDialogueView.findViewById(R.id.middle_right_button)
        optionsMiddleRightButton.visibility = View.VISIBLE
        optionsMiddleRightButton.text = "OK"
        optionsMiddleRightButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // if the user chose an alignment:
                fragment.stopSetup = false
                fragment.ambiguousAlignment = false
                fragment.mapViewModel.userExplicitlyChoseAlignment = true
                // The last tapped name is the map key. Example: tapping row B sets chosenAlignment
                // to B, and the lookup below uses B.
                fragment.chosenAlignment = fragment.mostRecentClickedAlignment

                // update the station finder
                userChoseAlignment = closestStationFromEachAlignment[fragment.chosenAlignment]
                // If the lookup is null, the station finder is not rebuilt, but the dialog still
                // closes.
                if (userChoseAlignment != null) {
                    // Set before setUpStationFinder so that the call sees the forced update.
                    fragment.forceStationFinderUpdate = true
                    // Take the name from the stored index rather than from the tapped text.
                    fragment.chosenAlignment = userChoseAlignment!!.stationAlignment
                    log { "chosen alignment: ${fragment.chosenAlignment}" }
                    fragment.setUpStationFinder(map)
                }

                // close options dialog
                fragment.dismissChooseAlignmentDialog()
            }
        }
        )
        val optionsMiddleLeftButton: TextView = optionsDialogueView.findViewById(R.id.middle_left_button)
        optionsMiddleLeftButton.visibility = View.VISIBLE
        optionsMiddleLeftButton.text = "Cancel"
        optionsMiddleLeftButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // Cancel leaves mostRecentClickedAlignment and chosenAlignment as they are, unlike
                // the Cancel in ChooseAlignmentClickListener, which clears the tapped name. It
                // still forces a station finder rebuild.
                fragment.stopSetup = false
                fragment.forceStationFinderUpdate = true
                fragment.setUpStationFinder(map)

                // close options dialog
                fragment.dismissChooseAlignmentDialog()
            }
        }
        )
        val optionsRecyclerView: RecyclerView = optionsDialogueView.findViewById(R.id.onstation_recyclerview)
        optionsRecyclerView.visibility = View.VISIBLE
        // A detached fragment has no context, so this throws instead of building the list.
        optionsRecyclerView.layoutManager = LinearLayoutManager(fragment.context ?: throw NullPointerException())
        // The list is copied so the adapter gets its own ArrayList, in the same order as
        // optionsList.
        optionsRecyclerView.adapter = fragment.SingleChoiceAdapter(ArrayList(optionsList))
        // Before any row is tapped, chosenAlignment is reset to the name tapped in an earlier
        // dialog.
        fragment.chosenAlignment = fragment.mostRecentClickedAlignment
        // setCancelable(false) keeps Back and outside taps from closing the dialog, so only the
        // two buttons dismiss it.
        fragment.mostRecentChooseAlignmentDialog = AlertDialog.Builder((fragment.activity as Activity)).setCancelable(false).setView(optionsDialogueView).create()
        fragment.mostRecentChooseAlignmentDialog!!.show()
        // Width and window styling need show() first, because the dialog window exists only after
        // that. The host is cast to MainActivity, so any other host type throws
        // ClassCastException.
        fragment.activity?.let { (it as MainActivity).setDialog75PercentWidth(fragment.mostRecentChooseAlignmentDialog!!) }
        val window: Window? = fragment.mostRecentChooseAlignmentDialog!!.window
        if (window != null) {
            // A translucent black background takes the place of the default dimming, which the
            // next line clears.
            window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Set after the dialog is shown to pause setup while it is open. Both buttons reset it to
        // false.
        fragment.stopSetup = true
    }
}
