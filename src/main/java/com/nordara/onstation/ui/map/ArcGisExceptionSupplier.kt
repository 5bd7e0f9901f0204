/*
 * Function object that returns the same ArcGISRuntimeException it was built with on every call.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.ArcGISRuntimeException

private class ArcGisExceptionSupplier(private val e: ArcGISRuntimeException) : () -> ArcGISRuntimeException {
    override fun invoke(): ArcGISRuntimeException {
        return e
    }

}
