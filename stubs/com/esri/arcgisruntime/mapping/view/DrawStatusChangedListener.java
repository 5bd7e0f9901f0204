// Stand-in for the ArcGIS Runtime interface com.esri.arcgisruntime.mapping.view.DrawStatusChangedListener,
// written from the app's calls (implemented, and passed as a lambda).
package com.esri.arcgisruntime.mapping.view;

public interface DrawStatusChangedListener {

    void drawStatusChanged(DrawStatusChangedEvent drawStatusChangedEvent);
}
