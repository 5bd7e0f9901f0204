/*
 * Zero-argument function returning a fixed log message about showing flags on resume.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal object ShowFlagsOnResumeLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "show flags from loadflagoptions onResume "
}
