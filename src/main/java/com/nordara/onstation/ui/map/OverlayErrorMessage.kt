/*
 * Function object that returns the same fixed text as ArcgisErrorMessage, about an ArcGIS graphics
 * overlay exception.
 */
package com.nordara.onstation.ui.map

internal object OverlayErrorMessage : () -> String {
    override fun invoke(): String = "arcgis exception w graphics overlay"
}
