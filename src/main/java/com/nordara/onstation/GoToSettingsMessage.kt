/*
 * Supplies the log message for asking the user to open settings.
 */
package com.nordara.onstation

internal object GoToSettingsMessage : () -> String {
    override fun invoke() = "asking user to go to settings"
}
