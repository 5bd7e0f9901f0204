/*
 * Handles OK in the options dialog. It clears the pause and ambiguity flags, then looks up the
 * fragment's last clicked option in the parent's closestStationFromEachAlignment map. Only when an
 * entry is found does it adopt that entry's stationAlignment, log it and rerun setupStationFinder.
 * The dialog is dismissed either way.
 */
package com.nordara.onstation.ui.map

import android.view.View
import com.nordara.onstation.log
import com.nordara.onstation.data.AlignmentIndex
import kotlin.jvm.internal.Ref

class StationFinderDialogOkClickListener(
    val parent: StationFinderOptionsClickListener,
    val chosenAlignmentIndexFromDialog: Ref.ObjectRef<AlignmentIndex?>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        parent.fragment.stopSetup = false
        parent.fragment.ambiguousAlignment = false
        parent.fragment.viewModel.userExplicitlyChoseAlignment = true

        parent.fragment.chosenAlignment = parent.fragment.mostRecentClickedAlignment
        // The result goes into the shared Ref. A key missing from the map leaves it null.
        chosenAlignmentIndexFromDialog.element = parent.closestStationFromEachAlignment[parent.fragment.chosenAlignment]

        chosenAlignmentIndexFromDialog.element?.let {
            parent.fragment.forceStationFinderUpdate = true
            parent.fragment.chosenAlignment = it.stationAlignment
            log(StationFinderChosenLogLambda(this))
            parent.fragment.setupStationFinder(parent.map)
        }

        parent.fragment.dismissChooseAlignmentDialog()
    }
}
