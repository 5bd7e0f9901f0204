/*
 * Supplies the fixed log text for adding an unsent video message.
 */
package com.nordara.onstation.ui.map

internal object UnsentVideoMessageLog : Function0<String> {
    override fun invoke(): String = "updating adapter with unsent video message"
}
