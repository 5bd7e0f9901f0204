// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.Polygon, written from the
// app's calls (MapView.visibleArea and its extent). One ring, given by its vertices.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Polygon extends Geometry {

    private final List<Point> ring;

    /**
     * The one ring comes as a plain list of points, unlike the ArcGIS Runtime Polygon, which is
     * built from a PointCollection or from parts and can hold several rings.
     */
    public Polygon(List<Point> ring, SpatialReference spatialReference) {
        super(spatialReference);
        this.ring = Collections.unmodifiableList(new ArrayList<>(ring));
    }

    @Override
    public Envelope getExtent() {
        if (ring.isEmpty()) {
            return new Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, getSpatialReference());
        }
        double xMin = Double.POSITIVE_INFINITY, yMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
        for (Point p : ring) {
            xMin = Math.min(xMin, p.getX());
            yMin = Math.min(yMin, p.getY());
            xMax = Math.max(xMax, p.getX());
            yMax = Math.max(yMax, p.getY());
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }

    @Override
    public boolean isEmpty() {
        return ring.isEmpty();
    }

    @Override
    List<Point> vertices() {
        return ring;
    }

    /** Even-odd test; a point on an edge counts as inside. */
    boolean contains(double x, double y) {
        int n = ring.size();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring.get(i).getX(), yi = ring.get(i).getY();
            double xj = ring.get(j).getX(), yj = ring.get(j).getY();
            double cross = (xj - xi) * (y - yi) - (yj - yi) * (x - xi);
            if (cross == 0 && Math.min(xi, xj) <= x && x <= Math.max(xi, xj)
                    && Math.min(yi, yj) <= y && y <= Math.max(yi, yj)) {
                return true;
            }
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public String toString() {
        return "Polygon" + ring;
    }
}
