/*
 * Builds a log message saying a rationale is due, including its type.
 */
package com.nordara.onstation

internal class RationaleMessage(private val type: Int) : () -> String {
    override fun invoke() = "should provide rational, type = $type"
}
