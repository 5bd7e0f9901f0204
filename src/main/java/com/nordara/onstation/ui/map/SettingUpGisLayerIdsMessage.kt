/*
 * Fixed log line emitted just before GIS layer ids are stored in the view model.
 */
package com.nordara.onstation.ui.map

object SettingUpGisLayerIdsMessage : () -> String {
    override fun invoke() = "setting up new gis layer ids"
}
