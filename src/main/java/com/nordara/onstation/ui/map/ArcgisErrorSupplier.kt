/*
 * Function object that returns the ArcGISRuntimeException it was built with, the same instance on
 * every call.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.ArcGISRuntimeException

internal class ArcgisErrorSupplier(private val e: ArcGISRuntimeException) :
    () -> ArcGISRuntimeException {
    override fun invoke(): ArcGISRuntimeException {
        return e
    }

}
