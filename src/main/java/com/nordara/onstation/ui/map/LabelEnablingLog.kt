/*
 * Zero-argument function that builds an "enabling" log message for the given label.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal class LabelEnablingLog(private val label: String) : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$label enabling"
}
