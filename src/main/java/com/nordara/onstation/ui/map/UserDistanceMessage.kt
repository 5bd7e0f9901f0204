/*
 * Builds log text lazily: a function object whose invoke formats fragment.userDistance, so the
 * string is made only when it is invoked.
 */
package com.nordara.onstation.ui.map

import android.location.Location
import com.nordara.onstation.views.OnStationCompoundButton
import kotlin.jvm.internal.Ref

/**
 * Supplies a log message on demand. The fragment's user distance is read when this is invoked, not
 * when it is built.
 */
private class UserDistanceMessage(
    private val button: OnStationCompoundButton,
    private val fragment: MapFragment,
    private val setNewViewpointToReceivedLocation: Ref.BooleanRef,
    private val userLocationInMethod: Ref.ObjectRef<*>,
    private val mapCenterOfScreenLocation: Location?
) : () -> String {
    override fun invoke(): String {
        return "user distance: ${fragment.userDistance}"
    }
}
