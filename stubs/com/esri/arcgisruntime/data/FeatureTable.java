// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.data.FeatureTable, written from the
// app's calls (the table type a FeatureLayer is built on). Features are not read: tables are data.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.standin.LoadableObject;

public abstract class FeatureTable extends LoadableObject {

    FeatureTable() {}
}
