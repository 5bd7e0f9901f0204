// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.Viewpoint, written from the
// app's calls: Viewpoint(latitude, longitude, scale) in WGS84 degrees, Viewpoint(center, scale),
// Viewpoint(envelope), Viewpoint(envelope, rotation), targetGeometry, targetScale, and
// Viewpoint.Type.CENTER_AND_SCALE. Rotation is in degrees, counter-clockwise.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;

public class Viewpoint {

    public enum Type {
        CENTER_AND_SCALE,
        BOUNDING_GEOMETRY
    }

    private final Geometry targetGeometry;
    private final double targetScale;
    private final double rotation;

    public Viewpoint(double latitude, double longitude, double scale) {
        this(new Point(longitude, latitude, SpatialReferences.getWgs84()), scale);
    }

    public Viewpoint(Point center, double scale) {
        this(center, scale, 0);
    }

    public Viewpoint(Point center, double scale, double rotation) {
        this.targetGeometry = center;
        this.targetScale = scale;
        this.rotation = rotation;
    }

    public Viewpoint(Envelope targetExtent) {
        this(targetExtent, 0);
    }

    public Viewpoint(Envelope targetExtent, double rotation) {
        this.targetGeometry = targetExtent;
        this.targetScale = Double.NaN;
        this.rotation = rotation;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    /** The scale of a centre-and-scale viewpoint; NaN for one given by an extent. */
    public double getTargetScale() {
        return targetScale;
    }

    public double getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Viewpoint[" + targetGeometry + ", scale=" + targetScale + ", rotation=" + rotation + "]";
    }
}
