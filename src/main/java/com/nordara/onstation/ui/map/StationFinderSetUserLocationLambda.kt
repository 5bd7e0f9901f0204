/*
 * When invoked, stores the map-centre location into the shared Ref holder that the caller passed
 * in.
 */
package com.nordara.onstation.ui.map

import android.location.Location
import kotlin.jvm.internal.Ref

class StationFinderSetUserLocationLambda (
    val userLocationInMethod: Ref.ObjectRef<Location?>,
    val mapCenterOfScreenLocation: Location
) : () -> Unit {
    override fun invoke() {
        userLocationInMethod.element = mapCenterOfScreenLocation
    }
}
