/*
 * When invoked, sets the fragment's absolutelyShowThisFlag to true if the flag title contains
 * "debug", matched case-sensitively; a null title throws NullPointerException at the !! assertion.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.mapping.view.Graphic
import com.nordara.onstation.data.dynamodb.FlagModelAWS

private class DebugFlagTitleCheck(private val flagModel: FlagModelAWS, private val graphicsList: ArrayList<Graphic>, private val fragment: MapFragment) : () -> Unit {
    override fun invoke() {
        if (flagModel.title!!.contains("debug")) {
            fragment.absolutelyShowThisFlag = true
        }
    }
}
