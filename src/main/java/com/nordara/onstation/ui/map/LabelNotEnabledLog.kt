/*
 * Zero-argument function that builds a "not enabled" log message for the given label.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal class LabelNotEnabledLog(private val label: String) : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$label not enabled"
}
