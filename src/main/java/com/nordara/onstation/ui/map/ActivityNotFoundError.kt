/*
 * Wraps a caught ActivityNotFoundException in a function that returns it when invoked.
 */
package com.nordara.onstation.ui.map

import android.content.ActivityNotFoundException

class ActivityNotFoundError(private val e: ActivityNotFoundException) : () -> ActivityNotFoundException {
    override fun invoke(): ActivityNotFoundException {
        return e
    }
}
