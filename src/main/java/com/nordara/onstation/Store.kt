package com.nordara.onstation

/**
 * Flags shared between screens for the life of the process.
 */
object Store {
    /**
     * Set when the projects list must be rebuilt the next time the activity resumes.
     */
    var refreshProjectList: Boolean = false
}
