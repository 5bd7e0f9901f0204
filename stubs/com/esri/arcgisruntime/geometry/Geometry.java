// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.Geometry, written from the
// app's calls (extent, spatialReference).
package com.esri.arcgisruntime.geometry;

import java.util.List;

public abstract class Geometry {

    private final SpatialReference spatialReference;

    Geometry(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public abstract Envelope getExtent();

    public abstract boolean isEmpty();

    /** The vertices, for projection and the spatial tests. */
    abstract List<Point> vertices();
}
