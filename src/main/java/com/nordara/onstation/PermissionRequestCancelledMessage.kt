/*
 * Supplies the log message for a cancelled permission request.
 */
package com.nordara.onstation

internal object PermissionRequestCancelledMessage : () -> String {
    override fun invoke() = "request permission cancelled"
}
