/*
 * Supplies a fixed trial-availability message as a no-argument function returning a string.
 */
package com.nordara.onstation.ui.home

object TrialLicenseMessage:()->String {
    override fun invoke():String {
        return "trial license is available"
    }
}
