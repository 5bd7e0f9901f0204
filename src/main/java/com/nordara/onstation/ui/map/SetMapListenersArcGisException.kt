/*
 * Function object that returns the ArcGIS exception it was created with, for map-listener setup
 * logging.
 */
package com.nordara.onstation.ui.map

import com.esri.arcgisruntime.ArcGISRuntimeException

class SetMapListenersArcGisException (private val exception: ArcGISRuntimeException) : () -> ArcGISRuntimeException {
  override fun invoke(): ArcGISRuntimeException {
    return exception
  }
}
