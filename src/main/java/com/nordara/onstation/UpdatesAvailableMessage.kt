/*
 * Supplies the status text shown when updates are available.
 */
package com.nordara.onstation

internal object UpdatesAvailableMessage : () -> String {
    override fun invoke() = "Updates Available"
}
