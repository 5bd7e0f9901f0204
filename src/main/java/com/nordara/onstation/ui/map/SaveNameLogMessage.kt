/*
 * Builds a log line naming what the name will be saved as.
 */
package com.nordara.onstation.ui.map

internal class SaveNameLogMessage(private val nameToSaveAs: String) : () -> String {
    override fun invoke(): String {
        return "name to save as $nameToSaveAs"
    }
}
