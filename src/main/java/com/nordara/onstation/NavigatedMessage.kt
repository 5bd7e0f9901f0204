/*
 * Builds, on each call, a message naming the destination's label; a null label prints as "null".
 */
package com.nordara.onstation

import androidx.navigation.NavDestination

internal class NavigatedMessage(private val destination: NavDestination) : () -> String {
    override fun invoke() = "Navigated to ${destination.label}"
}
