/*
 * Supplies a fixed log message saying that the GPS-provided user location is present.
 */
package com.nordara.onstation.ui.map

object StationFinderGpsLogLambda : () -> String {
    override fun invoke() = "mUserLocation (provided by GPS) not null"
}
