/*
 * Supplies a fixed log line saying the on site state is switching its text to center.
 */
package com.nordara.onstation.ui.map

object OnSiteCenterMessage : () -> String {
    override fun invoke() = "is on site, setting text to center"
}
