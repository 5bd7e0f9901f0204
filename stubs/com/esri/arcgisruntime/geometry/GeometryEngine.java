// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.GeometryEngine, written from
// the app's calls (project and contains). The projections are computed: WGS84 longitude/latitude,
// spherical Web Mercator, and British National Grid (WGS84 to OSGB36 by the 7-parameter Helmert
// transformation, then Transverse Mercator on the Airy 1830 ellipsoid, as Ordnance Survey publishes).
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.util.ArrayList;
import java.util.List;

public final class GeometryEngine {

    // Web Mercator sphere and its latitude limit
    private static final double MERCATOR_RADIUS = 6378137.0;
    private static final double MERCATOR_MAX_LATITUDE = 85.0511287798066;

    // WGS84 (GRS80 for the Helmert step) and Airy 1830 ellipsoids
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_B = 6356752.314245;
    private static final double AIRY_A = 6377563.396;
    private static final double AIRY_B = 6356256.909;

    // National Grid true origin, scale factor and false origin
    private static final double GRID_F0 = 0.9996012717;
    private static final double GRID_LAT0 = Math.toRadians(49.0);
    private static final double GRID_LON0 = Math.toRadians(-2.0);
    private static final double GRID_E0 = 400000.0;
    private static final double GRID_N0 = -100000.0;

    // WGS84 to OSGB36 Helmert parameters: metres, parts per million, arc seconds
    private static final double HELMERT_TX = -446.448;
    private static final double HELMERT_TY = 125.157;
    private static final double HELMERT_TZ = -542.060;
    private static final double HELMERT_S = 20.4894;
    private static final double HELMERT_RX = -0.1502;
    private static final double HELMERT_RY = -0.2470;
    private static final double HELMERT_RZ = -0.8421;

    private static final int EDGE_SAMPLES = 16;

    private GeometryEngine() {}

    public static Geometry project(Geometry geometry, SpatialReference spatialReference) {
        if (geometry == null || spatialReference == null) {
            throw new ArcGISRuntimeException("Projection needs a geometry and a spatial reference");
        }
        SpatialReference from = geometry.getSpatialReference();
        if (from == null) {
            throw new ArcGISRuntimeException("The geometry has no spatial reference to project from");
        }
        if (geometry instanceof Point) {
            return projectPoint((Point) geometry, from, spatialReference);
        }
        if (geometry instanceof Envelope) {
            // An envelope's edges bend in another system, so the edges are sampled and bounded.
            Envelope envelope = (Envelope) geometry;
            if (envelope.isEmpty()) {
                return new Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, spatialReference);
            }
            double xMin = Double.POSITIVE_INFINITY, yMin = Double.POSITIVE_INFINITY;
            double xMax = Double.NEGATIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
            for (int i = 0; i <= EDGE_SAMPLES; i++) {
                double t = (double) i / EDGE_SAMPLES;
                double x = envelope.getXMin() + t * envelope.getWidth();
                double y = envelope.getYMin() + t * envelope.getHeight();
                Point[] samples = {
                        new Point(x, envelope.getYMin(), from), new Point(x, envelope.getYMax(), from),
                        new Point(envelope.getXMin(), y, from), new Point(envelope.getXMax(), y, from)
                };
                for (Point sample : samples) {
                    Point p = projectPoint(sample, from, spatialReference);
                    xMin = Math.min(xMin, p.getX());
                    yMin = Math.min(yMin, p.getY());
                    xMax = Math.max(xMax, p.getX());
                    yMax = Math.max(yMax, p.getY());
                }
            }
            return new Envelope(xMin, yMin, xMax, yMax, spatialReference);
        }
        List<Point> ring = new ArrayList<>();
        for (Point vertex : geometry.vertices()) {
            ring.add(projectPoint(vertex, from, spatialReference));
        }
        return new Polygon(ring, spatialReference);
    }

    /**
     * True when every vertex of the second geometry lies in the first (edges count as inside). A
     * second geometry in another spatial reference is projected first.
     */
    public static boolean contains(Geometry container, Geometry within) {
        // Only the second geometry's vertices are tested, so its edges are never checked, and a
        // geometry lying on the container's boundary gives true here; ArcGIS Runtime's contains
        // tests the whole geometry and, following the OGC relation, gives false for a geometry
        // that touches only the boundary.
        SpatialReference containerSr = container.getSpatialReference();
        SpatialReference withinSr = within.getSpatialReference();
        if (containerSr != null && withinSr != null && !containerSr.equals(withinSr)) {
            within = project(within, containerSr);
        }
        if (container.isEmpty() || within.isEmpty()) {
            return false;
        }
        for (Point p : within.vertices()) {
            if (!containsPoint(container, p.getX(), p.getY())) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsPoint(Geometry container, double x, double y) {
        if (container instanceof Envelope) {
            return ((Envelope) container).contains(x, y);
        }
        if (container instanceof Polygon) {
            return ((Polygon) container).contains(x, y);
        }
        Point p = (Point) container;
        return p.getX() == x && p.getY() == y;
    }

    private static Point projectPoint(Point point, SpatialReference from, SpatialReference to) {
        if (from.equals(to)) {
            return new Point(point.getX(), point.getY(), to);
        }
        double[] lonLat = toWgs84(point.getX(), point.getY(), from);
        double[] xy = fromWgs84(lonLat[0], lonLat[1], to);
        return new Point(xy[0], xy[1], to);
    }

    private static double[] toWgs84(double x, double y, SpatialReference from) {
        switch (from.system()) {
            case SpatialReference.WGS84:
                return new double[]{x, y};
            case SpatialReference.WEB_MERCATOR:
                return new double[]{
                        Math.toDegrees(x / MERCATOR_RADIUS),
                        Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS)) - Math.PI / 2)
                };
            case SpatialReference.BRITISH_NATIONAL_GRID:
                double[] osgb36 = gridToLatLon(x, y);
                double[] xyz = toCartesian(osgb36[0], osgb36[1], AIRY_A, AIRY_B);
                double[] wgs = helmert(xyz, -1);
                double[] latLon = toLatLon(wgs, WGS84_A, WGS84_B);
                return new double[]{Math.toDegrees(latLon[1]), Math.toDegrees(latLon[0])};
            default:
                throw unsupported(from);
        }
    }

    private static double[] fromWgs84(double longitude, double latitude, SpatialReference to) {
        switch (to.system()) {
            case SpatialReference.WGS84:
                return new double[]{longitude, latitude};
            case SpatialReference.WEB_MERCATOR:
                double lat = Math.max(-MERCATOR_MAX_LATITUDE, Math.min(MERCATOR_MAX_LATITUDE, latitude));
                return new double[]{
                        MERCATOR_RADIUS * Math.toRadians(longitude),
                        MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))
                };
            case SpatialReference.BRITISH_NATIONAL_GRID:
                double[] xyz = toCartesian(Math.toRadians(latitude), Math.toRadians(longitude), WGS84_A, WGS84_B);
                double[] osgb36 = toLatLon(helmert(xyz, 1), AIRY_A, AIRY_B);
                return latLonToGrid(osgb36[0], osgb36[1]);
            default:
                throw unsupported(to);
        }
    }

    /**
     * Any system other than WGS84, Web Mercator and British National Grid throws here, while
     * ArcGIS Runtime projects between the many coordinate systems it supports.
     */
    private static ArcGISRuntimeException unsupported(SpatialReference sr) {
        return new ArcGISRuntimeException("No projection for WKID " + sr.getWkid() + " in this stand-in");
    }

    /** Geodetic latitude/longitude (radians, height 0) to earth-centred cartesian coordinates. */
    private static double[] toCartesian(double lat, double lon, double a, double b) {
        double e2 = (a * a - b * b) / (a * a);
        double sinLat = Math.sin(lat);
        double nu = a / Math.sqrt(1 - e2 * sinLat * sinLat);
        return new double[]{
                nu * Math.cos(lat) * Math.cos(lon),
                nu * Math.cos(lat) * Math.sin(lon),
                (1 - e2) * nu * sinLat
        };
    }

    /** Earth-centred cartesian coordinates to geodetic latitude and longitude in radians. */
    private static double[] toLatLon(double[] xyz, double a, double b) {
        double e2 = (a * a - b * b) / (a * a);
        double p = Math.hypot(xyz[0], xyz[1]);
        double lat = Math.atan2(xyz[2], p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            double sinLat = Math.sin(lat);
            double nu = a / Math.sqrt(1 - e2 * sinLat * sinLat);
            lat = Math.atan2(xyz[2] + e2 * nu * sinLat, p);
        }
        return new double[]{lat, Math.atan2(xyz[1], xyz[0])};
    }

    /** WGS84 to OSGB36 with direction 1; the reverse with direction -1. */
    private static double[] helmert(double[] xyz, int direction) {
        double s = direction * HELMERT_S * 1e-6;
        double rx = direction * Math.toRadians(HELMERT_RX / 3600);
        double ry = direction * Math.toRadians(HELMERT_RY / 3600);
        double rz = direction * Math.toRadians(HELMERT_RZ / 3600);
        double x = xyz[0], y = xyz[1], z = xyz[2];
        return new double[]{
                direction * HELMERT_TX + (1 + s) * x - rz * y + ry * z,
                direction * HELMERT_TY + rz * x + (1 + s) * y - rx * z,
                direction * HELMERT_TZ - ry * x + rx * y + (1 + s) * z
        };
    }

    /** Meridional arc from the true origin's latitude to lat, on the Airy ellipsoid. */
    private static double meridionalArc(double lat) {
        double n = (AIRY_A - AIRY_B) / (AIRY_A + AIRY_B);
        double n2 = n * n, n3 = n2 * n;
        double dLat = lat - GRID_LAT0, sLat = lat + GRID_LAT0;
        return AIRY_B * GRID_F0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dLat
                - (3 * n + 3 * n2 + 21.0 / 8 * n3) * Math.sin(dLat) * Math.cos(sLat)
                + (15.0 / 8 * n2 + 15.0 / 8 * n3) * Math.sin(2 * dLat) * Math.cos(2 * sLat)
                - 35.0 / 24 * n3 * Math.sin(3 * dLat) * Math.cos(3 * sLat));
    }

    /** OSGB36 latitude and longitude (radians) to National Grid easting and northing. */
    private static double[] latLonToGrid(double lat, double lon) {
        double e2 = (AIRY_A * AIRY_A - AIRY_B * AIRY_B) / (AIRY_A * AIRY_A);
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat), tanLat = Math.tan(lat);
        double nu = AIRY_A * GRID_F0 / Math.sqrt(1 - e2 * sinLat * sinLat);
        double rho = AIRY_A * GRID_F0 * (1 - e2) / Math.pow(1 - e2 * sinLat * sinLat, 1.5);
        double eta2 = nu / rho - 1;
        double tan2 = tanLat * tanLat, tan4 = tan2 * tan2;
        double cos3 = cosLat * cosLat * cosLat, cos5 = cos3 * cosLat * cosLat;
        double i = meridionalArc(lat) + GRID_N0;
        double ii = nu / 2 * sinLat * cosLat;
        double iii = nu / 24 * sinLat * cos3 * (5 - tan2 + 9 * eta2);
        double iiia = nu / 720 * sinLat * cos5 * (61 - 58 * tan2 + tan4);
        double iv = nu * cosLat;
        double v = nu / 6 * cos3 * (nu / rho - tan2);
        double vi = nu / 120 * cos5 * (5 - 18 * tan2 + tan4 + 14 * eta2 - 58 * tan2 * eta2);
        double dLon = lon - GRID_LON0;
        double dLon2 = dLon * dLon;
        double northing = i + ii * dLon2 + iii * dLon2 * dLon2 + iiia * dLon2 * dLon2 * dLon2;
        double easting = GRID_E0 + iv * dLon + v * dLon2 * dLon + vi * dLon2 * dLon2 * dLon;
        return new double[]{easting, northing};
    }

    /** National Grid easting and northing to OSGB36 latitude and longitude in radians. */
    private static double[] gridToLatLon(double easting, double northing) {
        double e2 = (AIRY_A * AIRY_A - AIRY_B * AIRY_B) / (AIRY_A * AIRY_A);
        double lat = (northing - GRID_N0) / (AIRY_A * GRID_F0) + GRID_LAT0;
        double m = meridionalArc(lat);
        for (int k = 0; k < 100 && Math.abs(northing - GRID_N0 - m) >= 0.00001; k++) {
            lat += (northing - GRID_N0 - m) / (AIRY_A * GRID_F0);
            m = meridionalArc(lat);
        }
        double sinLat = Math.sin(lat), tanLat = Math.tan(lat), secLat = 1 / Math.cos(lat);
        double nu = AIRY_A * GRID_F0 / Math.sqrt(1 - e2 * sinLat * sinLat);
        double rho = AIRY_A * GRID_F0 * (1 - e2) / Math.pow(1 - e2 * sinLat * sinLat, 1.5);
        double eta2 = nu / rho - 1;
        double tan2 = tanLat * tanLat, tan4 = tan2 * tan2, tan6 = tan4 * tan2;
        double nu3 = nu * nu * nu, nu5 = nu3 * nu * nu, nu7 = nu5 * nu * nu;
        double vii = tanLat / (2 * rho * nu);
        double viii = tanLat / (24 * rho * nu3) * (5 + 3 * tan2 + eta2 - 9 * tan2 * eta2);
        double ix = tanLat / (720 * rho * nu5) * (61 + 90 * tan2 + 45 * tan4);
        double x = secLat / nu;
        double xi = secLat / (6 * nu3) * (nu / rho + 2 * tan2);
        double xii = secLat / (120 * nu5) * (5 + 28 * tan2 + 24 * tan4);
        double xiia = secLat / (5040 * nu7) * (61 + 662 * tan2 + 1320 * tan4 + 720 * tan6);
        double dE = easting - GRID_E0;
        double dE2 = dE * dE;
        double latitude = lat - vii * dE2 + viii * dE2 * dE2 - ix * dE2 * dE2 * dE2;
        double longitude = GRID_LON0 + x * dE - xi * dE2 * dE + xii * dE2 * dE2 * dE - xiia * dE2 * dE2 * dE2 * dE;
        return new double[]{latitude, longitude};
    }
}
