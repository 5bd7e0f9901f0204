/*
 * Supplies the log message used when a permission is granted.
 */
package com.nordara.onstation

internal object PermissionGrantedMessage : () -> String {
    override fun invoke() = "permission granted"
}
