/*
 * Supplies the status text shown while checking for updates.
 */
package com.nordara.onstation

internal object CheckingForUpdatesMessage : () -> String {
    override fun invoke() = "Checking for Updates"
}
