/*
 * Offers the project whose numeric code was entered, without the trial path; non-numeric input
 * throws.
 */
package com.nordara.onstation.ui.home

class EnteredCodeDownloadAction(
        private val fragment: ProjectsFragment,
        private val enteredCode: String
) {
    fun run() {
        fragment.askUserToDownloadProject(Integer.parseInt(enteredCode), false)
    }
}
