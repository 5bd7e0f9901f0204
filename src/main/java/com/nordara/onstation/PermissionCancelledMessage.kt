/*
 * Supplies the log message for a permission request cancelled by the user.
 */
package com.nordara.onstation

internal object PermissionCancelledMessage : () -> String {
    override fun invoke() = "User request permission was cancelled"
}
