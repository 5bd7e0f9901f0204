/*
 * Supplies the log message used when no rationale is given.
 */
package com.nordara.onstation

internal object NoRationaleMessage : () -> String {
    override fun invoke() = "not providing rationale"
}
