/*
 * Opens a modal picker over the given option strings and pauses station-finder setup by setting
 * stopSetup once the dialog is shown. OK is delegated to StationFinderDialogOkClickListener, which
 * gets this listener and a per-click Ref holder. Cancel clears stopSetup, forces an update and
 * reruns setupStationFinder. Both buttons close the dialog through the fragment's
 * dismissChooseAlignmentDialog.
 */
package com.nordara.onstation.ui.map

import android.graphics.drawable.ColorDrawable
import android.location.Location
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
import kotlin.jvm.internal.Ref

/**
 * closestStationFromEachAlignment, fragment and map are public because the OK listener reads them
 * through its parent reference.
 */
class StationFinderOptionsClickListener(
    private val optionsList: List<String>,
    val closestStationFromEachAlignment: LinkedHashMap<String, AlignmentIndex>,
    private val alignmentLabelList: List<AlignmentIndex>,
    private val mainLoc: Location,
    val fragment: PhotoEditorFragment,
    private val alignmentLabelListString: String,
    private val alignmentLabelsMap: String,
    val map: MapView,
    private val showElevation: Boolean,
    private val nr: SpatialReference,
    private val userCenterPoint: Point,
    private val tinyDB: TinyDB,
    private val currentProject: String,
    private val extent: Envelope
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // This mutable box is shared with the OK listener. Each click makes a new one, so an
        // earlier dialog's lookup does not carry over.
        var chosenAlignmentIndexFromDialog = Ref.ObjectRef<AlignmentIndex?>()
        chosenAlignmentIndexFromDialog.element = null

        // Unlike the label-set picker, this dialog leaves the title visible and hides only the
        // message.
        val onStationDialogBody = fragment.layoutInflater.inflate(R.layout.onstation_dialog, null)

        val dialogBodyText = onStationDialogBody.findViewById<View>(R.id.onstation_dialog_message) as TextView
        dialogBodyText.visibility = View.INVISIBLE

        val dialogOkButton = onStationDialogBody.findViewById<TextView>(R.id.middle_right_button)
        dialogOkButton.visibility = View.VISIBLE
        dialogOkButton.text = "OK"

        dialogOkButton.setOnClickListener(
            StationFinderDialogOkClickListener(this, chosenAlignmentIndexFromDialog)
        )

        val dialogCancelButton = onStationDialogBody.findViewById<TextView>(R.id.middle_left_button)
        dialogCancelButton.visibility = View.VISIBLE
        dialogCancelButton.text = "Cancel"

        // Cancel leaves chosenAlignment and mostRecentClickedAlignment as they are, and it does
        // not touch the ambiguity or explicit-choice flags.
        dialogCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragment.stopSetup = false
                fragment.forceStationFinderUpdate = true
                fragment.setupStationFinder(map)
                fragment.dismissChooseAlignmentDialog()
            }
        })

        val dialogRecyclerView = onStationDialogBody.findViewById<RecyclerView>(R.id.onstation_recyclerview)
        dialogRecyclerView.visibility = View.VISIBLE
        dialogRecyclerView.layoutManager = LinearLayoutManager(fragment.context!!)
        // Rows appear in optionsList order. OK resolves the clicked row against
        // closestStationFromEachAlignment, so a row with no matching key changes no alignment.
        dialogRecyclerView.adapter = fragment.SingleChoiceAdapter(ArrayList(optionsList))

        // This syncs chosenAlignment with the last clicked row before the dialog opens.
        fragment.chosenAlignment = fragment.mostRecentClickedAlignment

        // The dialog is not cancellable, so back or outside touches do not close it. The !! throws
        // if the fragment is detached.
        val dialog = AlertDialog.Builder(fragment.activity!!)
            .setCancelable(false)
            .setView(onStationDialogBody)
            .create()
        fragment.mostRecentChooseAlignmentDialog = dialog

        dialog.show()

        if (fragment.activity != null) {
            (fragment.activity as MainActivity).setDialog75PercentWidth(dialog)
        }

        // Semi-transparent background without dimming the screen behind the dialog
        val window = dialog.window
        window?.apply {
            val colorWithTransparency = ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
            setBackgroundDrawable(ColorDrawable(colorWithTransparency))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // stopSetup is set last, after the dialog is shown. The dialog's OK and Cancel handlers
        // each reset it to false.
        fragment.stopSetup = true
    }
}
