/*
 * Zero-argument function returning a fixed log message about loading flag options.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal object LoadingFlagOptionsLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "loading flag options"
}
