/*
 * Same pattern: a private no-argument function object whose invoke always returns one fixed log
 * message string.
 */
package com.nordara.onstation.ui.map

private object SnapToUserLocationLog : () -> String {
    override fun invoke(): String {
        return "going to snap to user location"
    }
}
