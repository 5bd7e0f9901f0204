// Stand-in for the ArcGIS Runtime interface
// com.esri.arcgisruntime.mapping.view.LayerViewStateChangedListener, written from the app's calls
// (passed as a lambda to addLayerViewStateChangedListener).
package com.esri.arcgisruntime.mapping.view;

public interface LayerViewStateChangedListener {

    void layerViewStateChanged(LayerViewStateChangedEvent layerViewStateChangedEvent);
}
