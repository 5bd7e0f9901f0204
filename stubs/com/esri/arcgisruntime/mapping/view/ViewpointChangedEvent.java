// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.ViewpointChangedEvent,
// written from the app's calls (the argument of the viewpoint listener lambda).
package com.esri.arcgisruntime.mapping.view;

import java.util.EventObject;

public final class ViewpointChangedEvent extends EventObject {

    ViewpointChangedEvent(MapView source) {
        super(source);
    }
}
