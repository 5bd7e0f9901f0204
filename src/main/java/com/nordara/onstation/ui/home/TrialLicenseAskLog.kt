/*
 * Supplies the log text for the trial-license download prompt as a lazy message function.
 */
package com.nordara.onstation.ui.home

object TrialLicenseAskLog : () -> String {
    override fun invoke(): String {

        return "using trial license ask user to download"

    }
}
