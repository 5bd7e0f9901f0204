/*
 * Supplies the fixed log message for a cancelled alignment selection.
 */
package com.nordara.onstation.ui.map

object StationFinderCancelledLogLambda : () -> String {
    override fun invoke() = "cancelled alignment selection"
}
