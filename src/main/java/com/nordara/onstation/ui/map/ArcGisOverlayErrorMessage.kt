/*
 * Supplies a fixed log message about a graphics overlay ArcGIS exception when invoked.
 */
package com.nordara.onstation.ui.map

object ArcGisOverlayErrorMessage : () -> String {
  override fun invoke(): String {
    return "arcgis exception w graphics overlay"
  }
}
