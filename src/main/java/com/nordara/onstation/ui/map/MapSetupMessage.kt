/*
 * Supplies a fixed status string as a reusable no-argument function.
 */
package com.nordara.onstation.ui.map

internal object MapSetupMessage : Function0<String> {
    override fun invoke(): String = "setting up map"
}
