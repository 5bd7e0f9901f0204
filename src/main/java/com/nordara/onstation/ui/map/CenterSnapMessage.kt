/*
 * Supplies a fixed log line saying the map is snapping to the user location.
 */
package com.nordara.onstation.ui.map

object CenterSnapMessage : () -> String {
    override fun invoke() = "is center, snapping to user location"
}
