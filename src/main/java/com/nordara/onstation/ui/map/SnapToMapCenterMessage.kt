/*
 * Function object that returns a fixed message about snapping to the map center.
 */
package com.nordara.onstation.ui.map

internal object SnapToMapCenterMessage : () -> String {
    override fun invoke(): String = "snapping to map center"
}
