/*
 * Supplies the fixed log text used after sending a video message.
 */
package com.nordara.onstation.ui.map

internal object SentVideoMessageLog : Function0<String> {
    override fun invoke(): String = "Sent Video message:)"
}
