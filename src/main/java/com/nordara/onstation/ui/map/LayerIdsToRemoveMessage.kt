/*
 * Builds a log line listing the layer ids to remove as a JSON array, using a new Gson each time.
 */
package com.nordara.onstation.ui.map

import com.google.gson.Gson

class LayerIdsToRemoveMessage(
    private val layerIdsToRemove: ArrayList<String>
) : () -> String {
    override fun invoke() = "layerIds to remove: ${Gson().toJson(layerIdsToRemove)}"
}
