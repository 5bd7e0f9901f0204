/*
 * Lazily supplies the log text for a failed profile lookup for the Upgrade button.
 */
package com.nordara.onstation.ui.home

object UpgradeProfileUnavailableLog : () -> String {
    override fun invoke(): String {

        return ("Unable to retrieve profile for Upgrade button")

    }
}
