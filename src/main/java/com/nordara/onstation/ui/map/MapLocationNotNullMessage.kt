/*
 * Log message supplier; its fixed text is produced only when invoked.
 */
package com.nordara.onstation.ui.map

private class MapLocationNotNullMessage() : () -> String {
    override fun invoke() = "mUserLocation (provided by GPS) not null"
}
