/*
 * invoke logs through the lazy log supplier, then shows an error toast that asks the user to check
 * the connection and retry.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.log
import com.nordara.onstation.toastError

/**
 * Error callback of the project lookup started by a tap on a project row. toastError posts to the
 * main looper, so this may run on the network thread.
 */
class ProjectFetchFailure(private val adapter: ProjectsFragment.MyProjectsAdapter) : () -> Unit {
    override fun invoke() {
        log { "Unable to get project from DynamoDB" }
        toastError("Unable to get project information. Check your connection and try again.")
    }
}
