/*
 * Builds "refreshItems: " plus the given flag, formatted again on each call.
 */
package com.nordara.onstation.ui.plans

internal class RefreshItemsMessage(private val refreshItems: Boolean) : () -> String {
    override fun invoke() = "refreshItems: $refreshItems"
}
