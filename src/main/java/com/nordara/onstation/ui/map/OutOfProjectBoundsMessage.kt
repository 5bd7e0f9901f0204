/*
 * Supplies a fixed status string as a reusable no-argument function.
 */
package com.nordara.onstation.ui.map

internal object OutOfProjectBoundsMessage : Function0<String> {
    override fun invoke(): String = "out of project bounds"
}
