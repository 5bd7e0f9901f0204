/*
 * Wraps a prepared string as a message supplier for logging calls.
 */
package com.nordara.onstation.ui.map

internal class SendingPhotoLog(private val text: String) : Function0<String> {
    override fun invoke(): String = text
}
