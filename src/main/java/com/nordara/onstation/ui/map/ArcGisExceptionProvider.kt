/*
 * Function object that returns the ArcGIS runtime exception it was constructed with, on every
 * invocation.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.ArcGISRuntimeException

class ArcGisExceptionProvider (private val exception: ArcGISRuntimeException) : () -> ArcGISRuntimeException {
  override fun invoke(): ArcGISRuntimeException {
    return exception
  }
}
