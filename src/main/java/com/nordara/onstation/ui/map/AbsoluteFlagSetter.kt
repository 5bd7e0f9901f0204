/*
 * Callback that sets the shared showFlag holder to true when invoked while the fragment's
 * absolutelyShowThisFlag is set; it never sets the holder back to false.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.mapping.view.Graphic
import kotlin.jvm.internal.Ref

internal class AbsoluteFlagSetter(
    private val showFlag: Ref.BooleanRef,
    private val graphicsList: ArrayList<Graphic>,
    private val fragment: MapFragment
) : () -> Unit {
    override fun invoke() {
        if (fragment.absolutelyShowThisFlag) {
            showFlag.element = true
        }
    }

}
