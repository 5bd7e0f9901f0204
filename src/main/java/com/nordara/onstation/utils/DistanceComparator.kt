/*
 * Orders AlignmentIndex entries by straight-line distance from mainLoc, nearest first, for use in
 * sorting. Each entry's latitude and longitude are copied into an android Location, and the two
 * entries are compared through Location.distanceTo.
 */
package com.nordara.onstation.utils

import android.location.Location
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.e
import java.util.Comparator

class DistanceComparator(val mainLoc: Location) : Comparator<AlignmentIndex> {

    override fun compare(o1: AlignmentIndex?, o2: AlignmentIndex?): Int {
        // -1 is returned when either entry is null or building a Location throws, so such pairs
        // report o1 as the smaller.
        var res = -1
        if(o1 != null && o2 != null) {
            try {
                val a: Location = getLocationFromAlignmentIndex(o1)
                val b: Location = getLocationFromAlignmentIndex(o2)
                // This is a Float comparison of two distances in metres, e.g. 120 m against 45 m
                // gives 1, which places o2 first.
                res = mainLoc.distanceTo(a).compareTo(mainLoc.distanceTo(b))
            } catch(e: Exception) {
                e{e}
            }
        }
        return res
    }

    private fun getLocationFromAlignmentIndex(index: AlignmentIndex): Location {
        // longitudeValue is used as x and latitudeValue as y in WGS84; only the coordinates matter to
        // distanceTo.
        val point = Point(
                index.longitudeValue.toDouble(),
                index.latitudeValue.toDouble(),
                SpatialReferences.getWgs84()
        )
        val lon: Double = point.x
        val lat: Double = point.y
        val location = Location("A") // The provider name is arbitrary
        location.latitude = lat
        location.longitude = lon
        return location
    }

}
