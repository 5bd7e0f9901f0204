// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.Point, written from the app's
// calls (Point(x, y), Point(x, y, spatialReference), x, y).
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

/**
 * Only x and y are held, unlike the ArcGIS Runtime Point, which can also carry z and m values.
 */
public class Point extends Geometry {

    private final double x;
    private final double y;

    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public Envelope getExtent() {
        return new Envelope(x, y, x, y, getSpatialReference());
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    @Override
    List<Point> vertices() {
        return Collections.singletonList(this);
    }

    @Override
    public String toString() {
        return "Point[x=" + x + ", y=" + y + ", " + getSpatialReference() + "]";
    }
}
