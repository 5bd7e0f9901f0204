// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.layers.FeatureLayer, written from the
// app's calls (FeatureLayer(featureTable)). It loads when its table loads, and fails with it.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.loadable.LoadStatus;

public class FeatureLayer extends Layer {

    private final FeatureTable featureTable;

    public FeatureLayer(FeatureTable featureTable) {
        this.featureTable = featureTable;
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    @Override
    protected void onLoad() {
        featureTable.loadNow();
        if (featureTable.getLoadStatus() != LoadStatus.LOADED) {
            ArcGISRuntimeException error = featureTable.getLoadError();
            throw new ArcGISRuntimeException("Feature table failed to load: "
                    + (error != null ? error.getMessage() : featureTable.getLoadStatus()), error);
        }
    }
}
