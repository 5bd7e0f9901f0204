/*
 * When invoked, reads chosenAlignment through the OK listener's parent fragment.
 */
package com.nordara.onstation.ui.map

class StationFinderChosenLogLambda(private val dialogListener: StationFinderDialogOkClickListener) : () -> String {
        override fun invoke() = "chosen alignment: ${dialogListener.parent.fragment.chosenAlignment}"
}
