// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.LayerList, written from the
// app's calls (ArcGISMap.operationalLayers, used as a MutableList of layers).
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.function.Consumer;

public final class LayerList extends ListenableList<Layer> {

    LayerList(Consumer<Layer> onAdded) {
        super(onAdded, null);
    }
}
