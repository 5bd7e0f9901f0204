/*
 * Shows the alignment picker for a MapFragment and turns an OK or Cancel tap into a station finder
 * rebuild. The rows are the distinct stationAlignment values of alignmentLabelList, and OK copies
 * fragment.mostRecentClickedAlignment, the last tapped row, into chosenAlignment. Opening the
 * dialog sets chosenAlignment to the earlier tapped value. Each button clears stopSetup, sets
 * forceStationFinderUpdate and calls setUpStationFinder before it dismisses the dialog. So the
 * rebuild runs while the dialog is still recorded in mostRecentChooseAlignmentDialog.
 */
package com.nordara.onstation.ui.map

import android.app.Activity
import android.graphics.drawable.ColorDrawable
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

/**
 * Opens the alignment picker. It lists each distinct alignment name once, and the dialog closes
 * only through its OK or Cancel button.
 */
private class ChooseAlignmentClickListener(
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

    /**
     * Example: labels for stations on alignments A, A and B give two rows, A and B.
     */
    override fun onClick(it: View) {
        // Duplicate alignment names collapse here. HashSet order is unspecified, so the rows may
        // not follow alignmentLabelList order.
        val uniqueAlignmentList = HashSet<String>()
        for (alignment in alignmentLabelList) {
            uniqueAlignmentList.add(alignment.stationAlignment)
        }

        // Inflated with no parent, because the AlertDialog attaches it through setView.
        val dialogueView = fragment.layoutInflater.inflate(R.layout.onstation_dialog, null)
        val title: TextView = dialogueView.findViewById(R.id.onstation_dialog_title)
        // Title and message are hidden so that the list is the dialog's only content.
        title.visibility = View.INVISIBLE
        val message: TextView = dialogueView.findViewById(R.id.onstation_dialog_message)
        message.visibility = View.INVISIBLE
        val middleRightButton: TextView = dialogueView.findViewById(R.id.middle_right_button)
        middleRightButton.visibility = View.VISIBLE
        middleRightButton.text = "OK"
        // If no row was tapped, mostRecentClickedAlignment still holds its earlier value, possibly
        // the empty string left by Cancel, and that value becomes chosenAlignment.
        middleRightButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // if the user chose the alignment:
                fragment.stopSetup = false
                fragment.ambiguousAlignment = false
                fragment.mapViewModel.userExplicitlyChoseAlignment = true
                // The alignment last tapped in the list becomes the chosen one.
                fragment.chosenAlignment = fragment.mostRecentClickedAlignment
                // Set before setUpStationFinder so that the rebuild sees the forced update.
                fragment.forceStationFinderUpdate = true
                fragment.setUpStationFinder(map)

                // close the choose alignment dialog
                fragment.dismissChooseAlignmentDialog()
            }
        }
        )
        val middleLeftButton: TextView = dialogueView.findViewById(R.id.middle_left_button)
        middleLeftButton.visibility = View.VISIBLE
        middleLeftButton.text = "Cancel"
        middleLeftButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Cancel forgets the tapped alignment but still forces a station finder rebuild.
                fragment.mostRecentClickedAlignment = ""

                // The same rebuild steps as OK, but without marking an explicit choice or clearing
                // ambiguousAlignment.
                fragment.stopSetup = false
                fragment.forceStationFinderUpdate = true
                fragment.setUpStationFinder(map)

                // close the choose alignment dialog
                fragment.dismissChooseAlignmentDialog()
            }
        }
        )
        val recyclerView: RecyclerView = dialogueView.findViewById(R.id.onstation_recyclerview)
        recyclerView.visibility = View.VISIBLE
        // requireContext throws IllegalStateException when the fragment is detached, so the list
        // is built only while the fragment is attached.
        recyclerView.setLayoutManager(LinearLayoutManager(fragment.requireContext()))
        // The set is copied into an ArrayList so the adapter can index its rows.
        recyclerView.setAdapter(fragment.SingleChoiceAdapter(ArrayList(uniqueAlignmentList)))
        // Until a row is tapped, the chosen alignment stays equal to the previous tapped one.
        fragment.chosenAlignment = fragment.mostRecentClickedAlignment

        // Stored on the fragment so dismissChooseAlignmentDialog can close it later.
        // setCancelable(false) blocks Back and outside taps.
        fragment.mostRecentChooseAlignmentDialog =
            AlertDialog.Builder((fragment.activity as Activity))
                .setCancelable(false)
                .setView(dialogueView)
                .create()
        // Width and window styling are applied after show(), once the dialog window exists.
        fragment.mostRecentChooseAlignmentDialog!!.show()
        // Assumes the host activity is MainActivity; any other host throws ClassCastException.
        fragment.activity?.let { (it as MainActivity).setDialog75PercentWidth(fragment.mostRecentChooseAlignmentDialog!!) }
        val window: Window? = fragment.mostRecentChooseAlignmentDialog!!.window
        if (window != null) {
            window.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        App.ctx,
                        R.color.black_with_transparency
                    )
                )
            )
            // The translucent background takes the place of the default dimming behind the dialog.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }
}
