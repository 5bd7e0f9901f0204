/*
 * Zero-argument function returning a fixed log message saying the storage directory already
 * exists.
 */
package com.nordara.onstation.ui.map

import kotlin.jvm.internal.Lambda

internal object StorageDirExistsLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "storage dir exists already"
}
