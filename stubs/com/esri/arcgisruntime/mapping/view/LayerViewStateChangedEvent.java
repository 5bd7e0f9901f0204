// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.LayerViewStateChangedEvent,
// written from the app's calls (layerViewStatus, layer, error).
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.layers.Layer;

import java.util.EnumSet;
import java.util.EventObject;

/**
 * Carries the layer, its view statuses and any error; getLayerViewStatus gives a fresh copy on
 * every call.
 */
public final class LayerViewStateChangedEvent extends EventObject {

    private final Layer layer;
    private final EnumSet<LayerViewStatus> layerViewStatus;
    private final ArcGISRuntimeException error;

    LayerViewStateChangedEvent(MapView source, Layer layer, EnumSet<LayerViewStatus> layerViewStatus,
                               ArcGISRuntimeException error) {
        super(source);
        this.layer = layer;
        this.layerViewStatus = layerViewStatus;
        this.error = error;
    }

    public Layer getLayer() {
        return layer;
    }

    public EnumSet<LayerViewStatus> getLayerViewStatus() {
        return EnumSet.copyOf(layerViewStatus);
    }

    public ArcGISRuntimeException getError() {
        return error;
    }
}
