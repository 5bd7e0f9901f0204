/*
 * Fixed log line for switching to on site and stopping the running location service.
 */
package com.nordara.onstation.ui.map

object LocationServiceStopMessage : () -> String {
    override fun invoke() =
        "changing text to on site, location service running, stopping service"
}
