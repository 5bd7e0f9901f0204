/*
 * Supplies the log message used once read and write permissions are allowed.
 */
package com.nordara.onstation

internal object ReadWritePermissionsMessage : () -> String {
    override fun invoke() = "user allowed read/write permissions"
}
