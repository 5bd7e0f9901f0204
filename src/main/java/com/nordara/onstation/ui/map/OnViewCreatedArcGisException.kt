/*
 * Function object that returns the ArcGIS exception it was created with, for onViewCreated
 * logging.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.ArcGISRuntimeException

class OnViewCreatedArcGisException (private val exception: ArcGISRuntimeException) : () -> ArcGISRuntimeException {
  override fun invoke(): ArcGISRuntimeException {
    return exception
  }
}
