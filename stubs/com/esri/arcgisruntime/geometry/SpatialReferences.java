// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.SpatialReferences, written from
// the app's calls: SpatialReferences.getWgs84() from Java style callers and SpatialReferences.wgs84
// (the field) from the Kotlin callers that read it as a property.
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {

    public static final SpatialReference wgs84 = SpatialReference.create(SpatialReference.WGS84);

    private SpatialReferences() {}

    public static SpatialReference getWgs84() {
        return wgs84;
    }
}
