// Stand-in for the ArcGIS Runtime interface com.esri.arcgisruntime.mapping.view.ViewpointChangedListener,
// written from the app's calls (passed as a lambda to addViewpointChangedListener).
package com.esri.arcgisruntime.mapping.view;

public interface ViewpointChangedListener {

    void viewpointChanged(ViewpointChangedEvent viewpointChangedEvent);
}
