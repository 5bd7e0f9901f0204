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
 * Shows a dialog listing optionsList. OK resolves the clicked option to its closest station
 * through closestStationFromEachAlignment.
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
        // A fresh Ref is made for each click and shared with the OK listener, which writes the
        // matched station into it. A result therefore never carries over from an earlier dialog.
        var chosenAlignmentIndexFromDialog = Ref.ObjectRef<AlignmentIndex?>()
        chosenAlignmentIndexFromDialog.element = null

        val onStationDialogBody1 = fragment.layoutInflater.inflate(R.layout.onstation_dialog, null)

        val dialogBodyText1 = onStationDialogBody1.findViewById<View>(R.id.onstation_dialog_message) as TextView
        dialogBodyText1.visibility = View.INVISIBLE

        val dialogOkButton1 = onStationDialogBody1.findViewById<TextView>(R.id.middle_right_button)
        dialogOkButton1.visibility = View.VISIBLE
        dialogOkButton1.text = "OK"

        dialogOkButton1.setOnClickListener(
            StationFinderDialogOkClickListener(this, chosenAlignmentIndexFromDialog)
        )

        val dialogCancelButton1 = onStationDialogBody1.findViewById<TextView>(R.id.middle_left_button)
        dialogCancelButton1.visibility = View.VISIBLE
        dialogCancelButton1.text = "Cancel"

        // Unlike the alignment dialog, Cancel here leaves mostRecentClickedAlignment unchanged.
        dialogCancelButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragment.stopSetup = false
                fragment.forceStationFinderUpdate = true
                fragment.setupStationFinder(map)
                fragment.dismissChooseAlignmentDialog()
            }
        })

        val dialogRecyclerView1 = onStationDialogBody1.findViewById<RecyclerView>(R.id.onstation_recyclerview)
        dialogRecyclerView1.visibility = View.VISIBLE
        dialogRecyclerView1.layoutManager = LinearLayoutManager(fragment.context!!)
        dialogRecyclerView1.adapter = fragment.SingleChoiceAdapter(ArrayList(optionsList))

        // The last clicked option becomes chosenAlignment before the user confirms.
        fragment.chosenAlignment = fragment.mostRecentClickedAlignment

        // Back and outside taps cannot close this dialog, so stopSetup is cleared only through OK
        // or Cancel.
        val dialog1 = AlertDialog.Builder(fragment.activity!!)
            .setCancelable(false)
            .setView(onStationDialogBody1)
            .create()
        fragment.mostRecentChooseAlignmentDialog = dialog1

        // Shown before resizing so the 75% width is not overridden.
        dialog1.show()

        if (fragment.activity != null) {
            (fragment.activity as MainActivity).setDialog75PercentWidth(dialog1)
        }

        // Semi-transparent background without dimming the screen behind the dialog
        val window = dialog1.window
        window?.apply {
            val colorWithTransparency = ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
            setBackgroundDrawable(ColorDrawable(colorWithTransparency))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // stopSetup is raised only after the dialog is up. Both buttons lower it again before
        // calling setupStationFinder.
        fragment.stopSetup = true
    }
}
