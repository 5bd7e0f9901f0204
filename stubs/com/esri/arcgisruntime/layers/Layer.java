// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.layers.Layer, written from the app's
// calls (the id property; the element type of the layer lists and of layer view events).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.internal.standin.LoadableObject;

import java.util.UUID;

public abstract class Layer extends LoadableObject {

    private String id = UUID.randomUUID().toString();

    protected Layer() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
