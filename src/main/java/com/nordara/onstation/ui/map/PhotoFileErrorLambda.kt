/*
 * Zero-argument function that returns the IOException it was constructed with, each time it is
 * invoked.
 */
package com.nordara.onstation.ui.map

import java.io.IOException
import kotlin.jvm.internal.Lambda

internal class PhotoFileErrorLambda(private val ex: IOException) : Lambda<IOException>(0),
    () -> IOException {
    override fun invoke(): IOException = ex
}
