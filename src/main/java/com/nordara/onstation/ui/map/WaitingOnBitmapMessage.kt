/*
 * Supplies a fixed status string as a reusable no-argument function.
 */
package com.nordara.onstation.ui.map

internal object WaitingOnBitmapMessage : Function0<String> {
    override fun invoke(): String = "waiting on bitmap to be done"
}
