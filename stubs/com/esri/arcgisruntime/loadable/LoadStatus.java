// Stand-in for the ArcGIS Runtime enum com.esri.arcgisruntime.loadable.LoadStatus, written from the
// app's calls (LOADED, and toString() compared with "LOADED").
package com.esri.arcgisruntime.loadable;

public enum LoadStatus {
    LOADED,
    LOADING,
    FAILED_TO_LOAD,
    NOT_LOADED
}
