/*
 * A constant message string, returned unchanged by every invocation.
 */
package com.nordara.onstation.ui.map

internal object MapFragmentSetViewpointMessage: (() -> String) {
    override fun invoke() = "Setting saved viewpoint and scale"
}
