// Stand-in for the ArcGIS Runtime enum com.esri.arcgisruntime.mapping.view.DrawStatus, written from
// the app's calls (DrawStatus.COMPLETED).
package com.esri.arcgisruntime.mapping.view;

public enum DrawStatus {
    IN_PROGRESS,
    COMPLETED
}
