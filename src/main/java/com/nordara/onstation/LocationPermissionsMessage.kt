/*
 * Supplies the log message for a location permission request.
 */
package com.nordara.onstation

internal object LocationPermissionsMessage : () -> String {
    override fun invoke() = "requesting location permissions"
}
