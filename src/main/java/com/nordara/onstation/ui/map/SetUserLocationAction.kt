/*
 * When invoked, writes the map-center location into the shared reference, so any code holding the
 * same Ref sees the new value afterwards.
 */
package com.nordara.onstation.ui.map

import android.location.Location
import kotlin.jvm.internal.Ref

private class SetUserLocationAction(private val userLocationInMethod: Ref.ObjectRef<Location>, private val mapCenterOfScreenLocation: Location) : () -> Unit {
    override fun invoke() {
        userLocationInMethod.element = mapCenterOfScreenLocation
    }
}
