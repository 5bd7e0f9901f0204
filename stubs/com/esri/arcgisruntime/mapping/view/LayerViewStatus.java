// Stand-in for the ArcGIS Runtime enum com.esri.arcgisruntime.mapping.view.LayerViewStatus, written
// from the app's calls (ACTIVE, LOADING, ERROR, NOT_VISIBLE, OUT_OF_SCALE).
package com.esri.arcgisruntime.mapping.view;

public enum LayerViewStatus {
    ACTIVE,
    NOT_VISIBLE,
    OUT_OF_SCALE,
    LOADING,
    ERROR
}
