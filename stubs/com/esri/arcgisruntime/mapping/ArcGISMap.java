// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.ArcGISMap, written from the
// app's calls: ArcGISMap(basemapType, latitude, longitude, levelOfDetail), initialViewpoint, basemap,
// operationalLayers, loadStatus, addDoneLoadingListener and toJson. The map is Web Mercator; a level
// of detail is the web tiling scale 591657527.591555 / 2^level.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.standin.LoadableObject;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

public class ArcGISMap extends LoadableObject {

    private static final double LEVEL_ZERO_SCALE = 591657527.591555;

    private final Basemap basemap;
    private final LayerList operationalLayers;
    /**
     * Web Mercator from construction on; in the library a new map's spatial reference is null
     * until the map loads and takes it from its basemap.
     */
    private final SpatialReference spatialReference = SpatialReference.create(3857);
    private Viewpoint initialViewpoint;
    private transient Consumer<Layer> layerAddedListener;

    public ArcGISMap(Basemap.Type basemapType, double latitude, double longitude, int levelOfDetail) {
        basemap = new Basemap(basemapType);
        operationalLayers = new LayerList(layer -> {
            if (layerAddedListener != null) {
                layerAddedListener.accept(layer);
            }
        });
        initialViewpoint = new Viewpoint(latitude, longitude, LEVEL_ZERO_SCALE / Math.pow(2, levelOfDetail));
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public LayerList getOperationalLayers() {
        return operationalLayers;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Viewpoint getInitialViewpoint() {
        return initialViewpoint;
    }

    public void setInitialViewpoint(Viewpoint initialViewpoint) {
        this.initialViewpoint = initialViewpoint;
    }

    /** Tells the map view that shows this map of each operational layer added. */
    public void setLayerAddedListener(Consumer<Layer> listener) {
        layerAddedListener = listener;
    }

    @Override
    protected void onLoad() {
        basemap.loadNow();
    }

    /** The map's data: basemap type, spatial reference, initial viewpoint and operational layers. */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // This JSON has the stub's own small shape, with the basemap type as a bare name; the
            // library's toJson writes web map JSON instead, with a baseMap object holding its
            // layers.
            json.put("basemap", basemap.getInitialLoadSettings().getPreferredPortalItemMapType().name());
            json.put("spatialReference", new JSONObject().put("wkid", spatialReference.getWkid()));
            if (initialViewpoint != null) {
                JSONObject viewpoint = new JSONObject();
                Geometry target = initialViewpoint.getTargetGeometry();
                if (target instanceof Point) {
                    Point center = (Point) target;
                    viewpoint.put("center", geometryJson(center.getX(), center.getY(), center.getX(), center.getY(), center));
                    viewpoint.put("scale", initialViewpoint.getTargetScale());
                } else if (target != null) {
                    Envelope extent = target.getExtent();
                    viewpoint.put("extent", geometryJson(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax(), extent));
                }
                viewpoint.put("rotation", initialViewpoint.getRotation());
                json.put("initialViewpoint", viewpoint);
            }
            JSONArray layers = new JSONArray();
            for (Layer layer : operationalLayers) {
                JSONObject layerJson = new JSONObject().put("id", layer.getId());
                if (layer instanceof FeatureLayer && ((FeatureLayer) layer).getFeatureTable() instanceof ServiceFeatureTable) {
                    layerJson.put("url", ((ServiceFeatureTable) ((FeatureLayer) layer).getFeatureTable()).getUri());
                }
                layers.put(layerJson);
            }
            json.put("operationalLayers", layers);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject geometryJson(double xMin, double yMin, double xMax, double yMax, Geometry geometry)
            throws JSONException {
        JSONObject json = new JSONObject();
        if (xMin == xMax && yMin == yMax) {
            json.put("x", xMin).put("y", yMin);
        } else {
            json.put("xmin", xMin).put("ymin", yMin).put("xmax", xMax).put("ymax", yMax);
        }
        if (geometry.getSpatialReference() != null) {
            json.put("wkid", geometry.getSpatialReference().getWkid());
        }
        return json;
    }
}
