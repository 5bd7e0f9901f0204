/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class SettingUpMapMessage() : () -> String {
    override fun invoke() = "setting up map"
}
