/*
 * Shows a modal alignment picker listing each distinct stationAlignment from the given labels,
 * with all state held on the fragment. When the dialog opens, chosenAlignment is set to
 * mostRecentClickedAlignment. OK copies mostRecentClickedAlignment into chosenAlignment again,
 * clears the ambiguity and pause flags and marks the choice as explicit. Cancel blanks
 * mostRecentClickedAlignment. Both buttons rerun setupStationFinder on the map and then close the
 * dialog through the fragment, which can reach it via mostRecentChooseAlignmentDialog.
 */
package com.nordara.onstation.ui.map

import android.graphics.drawable.ColorDrawable
import android.view.View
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

class StationFinderAlignmentClickListener(
    private val alignmentLabelList: List<AlignmentIndex>,
    private val fragment: PhotoEditorFragment,
    private val alignmentLabelListString: String,
    private val alignmentLabelsMap: String,
    private val map: MapView,
    private val showElevation: Boolean,
    private val nr: SpatialReference,
    private val userCenterPoint: Point,
    private val tinyDB: TinyDB,
    private val currentProject: String,
    private val extent: Envelope
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A HashSet removes duplicates but keeps no order. For example, labels with alignments A,
        // B, A give two rows, in no guaranteed sequence.
        val alignmentSet = HashSet<String>()

        alignmentLabelList.forEach { alignmentSet.add(it.stationAlignment) }

        val onStationDialogBody = fragment.layoutInflater.inflate(R.layout.onstation_dialog, null)
        val dialogText = onStationDialogBody.findViewById<View>(R.id.onstation_dialog_title) as TextView
        // The title and message are hidden, so only the list and the two buttons show.
        dialogText.visibility = View.INVISIBLE

        val dialogBodyText = onStationDialogBody.findViewById<View>(R.id.onstation_dialog_message) as TextView
        dialogBodyText.visibility = View.INVISIBLE

        val dialogOkButton = onStationDialogBody.findViewById<TextView>(R.id.middle_right_button)
        dialogOkButton.visibility = View.VISIBLE
        dialogOkButton.text = "OK"

        dialogOkButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // All flags are set before setupStationFinder runs, so that call sees the updated
                // values.
                fragment.stopSetup = false
                fragment.ambiguousAlignment = false
                fragment.viewModel.userExplicitlyChoseAlignment = true
                fragment.chosenAlignment = fragment.mostRecentClickedAlignment
                fragment.forceStationFinderUpdate = true
                fragment.setupStationFinder(map)
                fragment.dismissChooseAlignmentDialog()
            }
        })

        val dialogCancelButton = onStationDialogBody.findViewById<TextView>(R.id.middle_left_button)
        dialogCancelButton.visibility = View.VISIBLE
        dialogCancelButton.text = "Cancel"

        dialogCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // chosenAlignment keeps the value it got when the dialog opened.
                // userExplicitlyChoseAlignment and ambiguousAlignment are left untouched here.
                fragment.mostRecentClickedAlignment = ""
                fragment.stopSetup = false
                fragment.forceStationFinderUpdate = true
                fragment.setupStationFinder(map)
                fragment.dismissChooseAlignmentDialog()
            }
        })

        val dialogRecyclerView = onStationDialogBody.findViewById<RecyclerView>(R.id.onstation_recyclerview)
        dialogRecyclerView.visibility = View.VISIBLE
        // The !! throws if the fragment has no context, for example after it is detached.
        dialogRecyclerView.layoutManager = LinearLayoutManager(fragment.context!!)
        dialogRecyclerView.adapter = fragment.SingleChoiceAdapter(ArrayList(alignmentSet))

        // This syncs chosenAlignment with the last clicked row at the moment the dialog opens.
        fragment.chosenAlignment = fragment.mostRecentClickedAlignment

        // With setCancelable(false), back and outside touches do not close the dialog, so it
        // closes through OK or Cancel.
        val dialog = AlertDialog.Builder(fragment.activity!!)
            .setCancelable(false)
            .setView(onStationDialogBody)
            .create()
        fragment.mostRecentChooseAlignmentDialog = dialog

        // The width and window styling are applied after show, once the dialog's window exists.
        dialog.show()

        if (fragment.activity != null) {
            (fragment.activity as MainActivity).setDialog75PercentWidth(dialog)
        }

        // Semi-transparent background without dimming the screen behind the dialog
        val window = dialog.window

        // If the window is null, the background and flag changes are skipped.
        window?.apply {
            val colorWithTransparency = ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
            setBackgroundDrawable(ColorDrawable(colorWithTransparency))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }
}
