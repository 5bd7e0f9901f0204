/*
 * Builds a log message for a failed update flow that includes its result code.
 */
package com.nordara.onstation

internal class UpdateFlowFailedMessage(private val resultCode: Int) : () -> String {
    override fun invoke() = "Update flow failed! Result code: $resultCode"
}
