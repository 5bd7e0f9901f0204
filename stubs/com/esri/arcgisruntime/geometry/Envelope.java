// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.Envelope, written from the
// app's calls (the two constructors, xMin/xMax/yMin/yMax, center, isEmpty, extent).
package com.esri.arcgisruntime.geometry;

import java.util.Arrays;
import java.util.List;

/**
 * Only x and y ranges are held, unlike the ArcGIS Runtime Envelope, which can also carry z and m
 * ranges.
 */
public class Envelope extends Geometry {

    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;

    /** The box spanned by two corner points, in the first point's spatial reference. */
    public Envelope(Point corner1, Point corner2) {
        this(corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY(),
                corner1.getSpatialReference() != null ? corner1.getSpatialReference() : corner2.getSpatialReference());
    }

    public Envelope(double x1, double y1, double x2, double y2, SpatialReference spatialReference) {
        super(spatialReference);
        this.xMin = Math.min(x1, x2);
        this.yMin = Math.min(y1, y2);
        this.xMax = Math.max(x1, x2);
        this.yMax = Math.max(y1, y2);
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public double getWidth() {
        return xMax - xMin;
    }

    public double getHeight() {
        return yMax - yMin;
    }

    public Point getCenter() {
        return new Point((xMin + xMax) / 2, (yMin + yMax) / 2, getSpatialReference());
    }

    @Override
    public Envelope getExtent() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(xMin) || Double.isNaN(yMin) || Double.isNaN(xMax) || Double.isNaN(yMax);
    }

    @Override
    List<Point> vertices() {
        SpatialReference sr = getSpatialReference();
        return Arrays.asList(new Point(xMin, yMin, sr), new Point(xMax, yMin, sr),
                new Point(xMax, yMax, sr), new Point(xMin, yMax, sr));
    }

    boolean contains(double x, double y) {
        return x >= xMin && x <= xMax && y >= yMin && y <= yMax;
    }

    @Override
    public String toString() {
        return "Envelope[" + xMin + ", " + yMin + ", " + xMax + ", " + yMax + ", " + getSpatialReference() + "]";
    }
}
