/*
 * Supplies the log message used when no permissions remain to request.
 */
package com.nordara.onstation

internal object NoPermissionsMessage : () -> String {
    override fun invoke() = "no permissions to ask for"
}
