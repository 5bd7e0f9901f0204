/*
 * Produces, when invoked, a log line naming the layer URL being added.
 */
package com.nordara.onstation.ui.map

class AddingLayerUrlMessage(
    private val layerUrl: String
) : () -> String {
    override fun invoke() = "adding layer url: $layerUrl"
}
