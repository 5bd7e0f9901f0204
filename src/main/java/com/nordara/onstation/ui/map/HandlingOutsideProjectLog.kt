/*
 * Zero-argument function returning a fixed log message about handling a location outside the
 * project.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal object HandlingOutsideProjectLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "handling location outside of project"
}
