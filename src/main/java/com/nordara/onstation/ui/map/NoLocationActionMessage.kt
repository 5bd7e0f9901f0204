/*
 * Builds a log line saying no location button action ran, reading the button's text at call time.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.views.OnStationCompoundButton

class NoLocationActionMessage(
    private val button: OnStationCompoundButton
) : () -> String {
    override fun invoke() = "No action performed for location button, text = ${button.text()}"

}
