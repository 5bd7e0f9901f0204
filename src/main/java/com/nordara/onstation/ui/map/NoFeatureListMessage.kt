/*
 * Log message that names the current project, built only when invoked.
 */
package com.nordara.onstation.ui.map

private class NoFeatureListMessage(private val currentProject: String) : () -> String {
    override fun invoke() = "No feature list available for $currentProject"
}
