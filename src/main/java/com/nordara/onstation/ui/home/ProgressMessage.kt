/*
 * Deferred progress text built from an id and two byte counts, for example "progress changed for
 * 3, 512 / 2048".
 */
package com.nordara.onstation.ui.home

internal class ProgressMessage(
    private val id: Int,
    private val bytesCurrent: Long,
    private val bytesTotal: Long
) : () -> String {
    override fun invoke(): String {
        return "progress changed for $id, $bytesCurrent / $bytesTotal"
    }
}
