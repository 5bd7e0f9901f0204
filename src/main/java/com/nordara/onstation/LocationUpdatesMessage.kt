/*
 * Supplies the log message for a location updates request.
 */
package com.nordara.onstation

internal object LocationUpdatesMessage : () -> String {
    override fun invoke() = "requesting location updates"
}
