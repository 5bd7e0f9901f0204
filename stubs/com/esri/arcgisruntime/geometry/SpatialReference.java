// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.geometry.SpatialReference, written from
// the app's calls (create(wkid) with 102100 and 27700, and the WGS84 one). GeometryEngine projects
// between the systems the app names: WGS84 (4326), Web Mercator (3857, also 102100, 102113, 900913)
// and British National Grid (27700).
package com.esri.arcgisruntime.geometry;

public final class SpatialReference {

    static final int WGS84 = 4326;
    static final int WEB_MERCATOR = 3857;
    static final int BRITISH_NATIONAL_GRID = 27700;

    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getWkid() {
        return wkid;
    }

    /** The coordinate system this WKID stands for; Web Mercator has several WKIDs. */
    int system() {
        switch (wkid) {
            case 102100:
            case 102113:
            case 900913:
                return WEB_MERCATOR;
            default:
                return wkid;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SpatialReference && ((SpatialReference) other).system() == system();
    }

    @Override
    public int hashCode() {
        return system();
    }

    @Override
    public String toString() {
        return "SpatialReference(wkid=" + wkid + ")";
    }
}
