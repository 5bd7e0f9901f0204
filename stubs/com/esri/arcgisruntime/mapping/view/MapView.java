// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.MapView, written from the
// app's calls: map, graphicsOverlays, locationDisplay, callout, mapScale, visibleArea,
// unitsPerDensityIndependentPixel, centerX/centerY, setViewpoint, setViewpointAsync,
// setViewpointCenterAsync, setViewpointScaleAsync, getCurrentViewpoint, screenToLocation,
// identifyGraphicsOverlayAsync, exportImageAsync, the viewpoint, layer view state and draw status
// listeners, pause, resume and dispose.
// No basemap is rendered. The view keeps a viewpoint (centre in the map's spatial reference, scale,
// counter-clockwise rotation) and converts between screen and map with it: at scale S one screen
// pixel spans S * 0.0254 / dpi map units. Point graphics are drawn with their symbols, the callout
// content is a child view, and the layers of the map go through LOADING to ACTIVE (or ERROR).
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.standin.CompletedFuture;
import com.esri.arcgisruntime.internal.standin.UiThread;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    private static final double METERS_PER_INCH = 0.0254;

    private ArcGISMap map;
    private final ListenableList<GraphicsOverlay> graphicsOverlays = new ListenableList<>(
            overlay -> {
                overlay.setMapView(this);
                requestDraw();
            },
            overlay -> {
                overlay.setMapView(null);
                requestDraw();
            });
    private final LocationDisplay locationDisplay = new LocationDisplay();
    private final Callout callout = new Callout(this);
    private final List<ViewpointChangedListener> viewpointChangedListeners = new CopyOnWriteArrayList<>();
    private final List<LayerViewStateChangedListener> layerViewStateChangedListeners = new CopyOnWriteArrayList<>();
    private final List<DrawStatusChangedListener> drawStatusChangedListeners = new CopyOnWriteArrayList<>();

    private double centerX = Double.NaN;
    private double centerY = Double.NaN;
    private double scale = Double.NaN;
    private double rotation;
    // The extent of the last viewpoint given by an extent; it is fitted again when the size changes.
    private Envelope fitExtent;
    private boolean viewpointChangePosted;
    private boolean drawPosted;
    private boolean paused;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setOnTouchListener(new DefaultMapViewOnTouchListener(context, this));
    }

    public ArcGISMap getMap() {
        return map;
    }

    /** Shows the map at its initial viewpoint and loads it and its layers. */
    public void setMap(ArcGISMap newMap) {
        if (newMap == map) {
            return;
        }
        if (map != null) {
            map.setLayerAddedListener(null);
        }
        map = newMap;
        if (newMap == null) {
            requestDraw();
            return;
        }
        newMap.setLayerAddedListener(layer -> {
            if (map == newMap && newMap.getLoadStatus() == LoadStatus.LOADED) {
                showLayer(layer);
            }
        });
        if (newMap.getInitialViewpoint() != null) {
            applyViewpoint(newMap.getInitialViewpoint());
        }
        newMap.loadAsync();
        newMap.addDoneLoadingListener(() -> {
            if (map != newMap || newMap.getLoadStatus() != LoadStatus.LOADED) {
                return;
            }
            for (Layer layer : newMap.getBasemap().getBaseLayers()) {
                showLayer(layer);
            }
            for (Layer layer : new ArrayList<>(newMap.getOperationalLayers())) {
                showLayer(layer);
            }
            requestDraw();
        });
    }

    public ListenableList<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    public Callout getCallout() {
        return callout;
    }

    public double getMapScale() {
        return scale;
    }

    /** The map-unit x of the view's centre (NaN before a viewpoint is set). */
    public double getCenterX() {
        return centerX;
    }

    /** The map-unit y of the view's centre (NaN before a viewpoint is set). */
    public double getCenterY() {
        return centerY;
    }

    public double getUnitsPerDensityIndependentPixel() {
        return metersPerPixel() * getResources().getDisplayMetrics().density;
    }

    /** The area the view shows, as a polygon in the map's spatial reference; null without a map. */
    public Polygon getVisibleArea() {
        if (map == null || !hasViewpoint()) {
            return null;
        }
        float w = viewWidth(), h = viewHeight();
        return new Polygon(Arrays.asList(toMap(0, 0), toMap(w, 0), toMap(w, h), toMap(0, h)), spatialReference());
    }

    public Viewpoint getCurrentViewpoint(Viewpoint.Type type) {
        if (!hasViewpoint()) {
            return null;
        }
        if (type == Viewpoint.Type.BOUNDING_GEOMETRY) {
            Polygon visibleArea = getVisibleArea();
            Envelope extent = visibleArea != null ? visibleArea.getExtent() : new Point(centerX, centerY, spatialReference()).getExtent();
            return new Viewpoint(extent, rotation);
        }
        return new Viewpoint(new Point(centerX, centerY, spatialReference()), scale, rotation);
    }

    public void setViewpoint(Viewpoint viewpoint) {
        applyViewpoint(viewpoint);
    }

    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        // The real MapView animates to the new viewpoint and completes the future only when the
        // animation ends, with false if it is interrupted; this stub applies the viewpoint at once
        // and hands back a future that is already done.
        return CompletedFuture.of(applyViewpoint(viewpoint));
    }

    public ListenableFuture<Boolean> setViewpointCenterAsync(Point center) {
        // As with setViewpointAsync, the real view animates the move to the new centre, while this
        // stub jumps there and returns a finished future.
        return CompletedFuture.of(moveTo(center, Double.NaN));
    }

    public ListenableFuture<Boolean> setViewpointCenterAsync(Point center, double scale) {
        return CompletedFuture.of(moveTo(center, scale));
    }

    public ListenableFuture<Boolean> setViewpointScaleAsync(double scale) {
        if (!(scale > 0)) {
            return CompletedFuture.of(false);
        }
        this.scale = scale;
        fitExtent = null;
        viewpointChanged();
        return CompletedFuture.of(true);
    }

    public void addViewpointChangedListener(ViewpointChangedListener listener) {
        viewpointChangedListeners.add(listener);
    }

    public void addLayerViewStateChangedListener(LayerViewStateChangedListener listener) {
        layerViewStateChangedListeners.add(listener);
    }

    public void addDrawStatusChangedListener(DrawStatusChangedListener listener) {
        drawStatusChangedListeners.add(listener);
    }

    /** The map location under a screen point (pixels from the view's top left), or null. */
    public Point screenToLocation(android.graphics.Point screenPoint) {
        if (!hasViewpoint()) {
            return null;
        }
        return toMap(screenPoint.x, screenPoint.y);
    }

    /**
     * The graphics of the overlay whose drawn symbol lies within tolerance dp of the screen point,
     * topmost first. Graphics carry no pop-ups, so asking for pop-ups only finds none.
     */
    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(
            GraphicsOverlay graphicsOverlay, android.graphics.Point screenPoint, double tolerance,
            boolean returnPopupsOnly) {
        List<Graphic> found = new ArrayList<>();
        if (!returnPopupsOnly && graphicsOverlays.contains(graphicsOverlay) && hasViewpoint()) {
            float density = getResources().getDisplayMetrics().density;
            float slop = (float) (tolerance * density);
            List<Graphic> graphics = graphicsOverlay.getGraphics();
            for (int i = graphics.size() - 1; i >= 0; i--) {
                Graphic graphic = graphics.get(i);
                PointF at = toScreen(graphic.getGeometry());
                if (at == null) {
                    continue;
                }
                Symbol symbol = symbolOf(graphicsOverlay, graphic);
                RectF box = symbol != null ? symbol.bounds(at.x, at.y, density) : new RectF(at.x, at.y, at.x, at.y);
                if (screenPoint.x >= box.left - slop && screenPoint.x <= box.right + slop
                        && screenPoint.y >= box.top - slop && screenPoint.y <= box.bottom + slop) {
                    found.add(graphic);
                }
            }
        }
        return CompletedFuture.of(new IdentifyGraphicsOverlayResult(graphicsOverlay, found));
    }

    /** A picture of the view as it is drawn now. */
    public ListenableFuture<Bitmap> exportImageAsync() {
        Bitmap image = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(image));
        return CompletedFuture.of(image);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        requestDraw();
    }

    public void dispose() {
        paused = true;
        callout.dismiss();
        locationDisplay.stop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (fitExtent != null) {
            fitScale();
        }
        if (hasViewpoint()) {
            viewpointChanged();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        callout.position();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || !hasViewpoint()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Only the graphics of the overlays are drawn here, each as its symbol at one screen
        // point. The real view also draws the map's layers, and it draws lines and polygons along
        // their geometry rather than at the centre of their extent.
        for (GraphicsOverlay overlay : graphicsOverlays) {
            for (Graphic graphic : overlay.getGraphics()) {
                PointF at = toScreen(graphic.getGeometry());
                Symbol symbol = symbolOf(overlay, graphic);
                if (at != null && symbol != null) {
                    symbol.draw(canvas, at.x, at.y, density);
                }
            }
        }
    }

    // --- gestures (DefaultMapViewOnTouchListener) ---

    /** Moves the view by a finger scroll: the distances are the pixels the content moves back. */
    void panBy(float distanceX, float distanceY) {
        if (!hasViewpoint()) {
            return;
        }
        Point center = toMap(viewWidth() / 2 + distanceX, viewHeight() / 2 + distanceY);
        centerX = center.getX();
        centerY = center.getY();
        fitExtent = null;
        viewpointChanged();
    }

    /** Zooms in by factor (out below 1), keeping the map location under the focus in place. */
    void zoomBy(double factor, float focusX, float focusY) {
        if (!hasViewpoint() || !(factor > 0)) {
            return;
        }
        Point before = toMap(focusX, focusY);
        scale /= factor;
        Point after = toMap(focusX, focusY);
        centerX += before.getX() - after.getX();
        centerY += before.getY() - after.getY();
        fitExtent = null;
        viewpointChanged();
    }

    void rotateBy(double degrees) {
        if (!hasViewpoint()) {
            return;
        }
        rotation = (rotation + degrees) % 360;
        fitExtent = null;
        viewpointChanged();
    }

    /** The screen pixel of a map location, or null before a viewpoint is set. */
    android.graphics.Point locationToScreen(Point location) {
        PointF at = toScreen(location);
        return at == null ? null : new android.graphics.Point(Math.round(at.x), Math.round(at.y));
    }

    /** Redraws, then reports the drawing in progress and completed. */
    void requestDraw() {
        postInvalidate();
        if (paused || map == null || map.getLoadStatus() != LoadStatus.LOADED || drawPosted) {
            return;
        }
        drawPosted = true;
        // IN_PROGRESS and COMPLETED go out back to back in one posted task, with no rendering
        // between them. The real view reports COMPLETED only after its frame has been drawn.
        UiThread.post(() -> {
            drawPosted = false;
            for (DrawStatusChangedListener listener : drawStatusChangedListeners) {
                listener.drawStatusChanged(new DrawStatusChangedEvent(this, DrawStatus.IN_PROGRESS));
            }
            for (DrawStatusChangedListener listener : drawStatusChangedListeners) {
                listener.drawStatusChanged(new DrawStatusChangedEvent(this, DrawStatus.COMPLETED));
            }
        });
    }

    // --- internals ---

    private boolean applyViewpoint(Viewpoint viewpoint) {
        Geometry target = viewpoint.getTargetGeometry();
        if (target == null || target.isEmpty()) {
            return false;
        }
        if (target.getSpatialReference() != null) {
            target = GeometryEngine.project(target, spatialReference());
        }
        rotation = viewpoint.getRotation();
        if (target instanceof Point) {
            centerX = ((Point) target).getX();
            centerY = ((Point) target).getY();
            if (viewpoint.getTargetScale() > 0) {
                scale = viewpoint.getTargetScale();
            }
            fitExtent = null;
        } else {
            Envelope extent = target.getExtent();
            centerX = extent.getCenter().getX();
            centerY = extent.getCenter().getY();
            fitExtent = extent;
            fitScale();
        }
        viewpointChanged();
        return true;
    }

    private boolean moveTo(Point center, double newScale) {
        if (center == null || center.isEmpty()) {
            return false;
        }
        Point inMap = center.getSpatialReference() != null
                ? (Point) GeometryEngine.project(center, spatialReference()) : center;
        centerX = inMap.getX();
        centerY = inMap.getY();
        if (newScale > 0) {
            scale = newScale;
        }
        fitExtent = null;
        viewpointChanged();
        return true;
    }

    /** The scale at which the fitted extent just fills the view. */
    private void fitScale() {
        double unitsPerPixel = Math.max(fitExtent.getWidth() / viewWidth(), fitExtent.getHeight() / viewHeight());
        if (unitsPerPixel > 0) {
            scale = unitsPerPixel * dpi() / METERS_PER_INCH;
        }
    }

    private void viewpointChanged() {
        callout.position();
        requestDraw();
        if (viewpointChangePosted) {
            return;
        }
        viewpointChangePosted = true;
        UiThread.post(() -> {
            viewpointChangePosted = false;
            for (ViewpointChangedListener listener : viewpointChangedListeners) {
                listener.viewpointChanged(new ViewpointChangedEvent(this));
            }
        });
    }

    private void showLayer(Layer layer) {
        fireLayerViewState(layer, EnumSet.of(LayerViewStatus.LOADING), null);
        layer.loadAsync();
        layer.addDoneLoadingListener(() -> {
            ArcGISMap current = map;
            if (current == null || !(current.getOperationalLayers().contains(layer)
                    || current.getBasemap().getBaseLayers().contains(layer))) {
                return;
            }
            if (layer.getLoadStatus() == LoadStatus.LOADED) {
                fireLayerViewState(layer, EnumSet.of(LayerViewStatus.ACTIVE), null);
            } else {
                fireLayerViewState(layer, EnumSet.of(LayerViewStatus.ERROR), layer.getLoadError());
            }
            requestDraw();
        });
    }

    private void fireLayerViewState(Layer layer, EnumSet<LayerViewStatus> status, ArcGISRuntimeException error) {
        UiThread.post(() -> {
            for (LayerViewStateChangedListener listener : layerViewStateChangedListeners) {
                listener.layerViewStateChanged(new LayerViewStateChangedEvent(this, layer, status, error));
            }
        });
    }

    private Symbol symbolOf(GraphicsOverlay overlay, Graphic graphic) {
        if (graphic.getSymbol() != null) {
            return graphic.getSymbol();
        }
        return overlay.getRenderer() instanceof SimpleRenderer ? ((SimpleRenderer) overlay.getRenderer()).getSymbol() : null;
    }

    private boolean hasViewpoint() {
        return !Double.isNaN(centerX) && !Double.isNaN(centerY) && scale > 0;
    }

    private SpatialReference spatialReference() {
        return map != null ? map.getSpatialReference() : SpatialReference.create(3857);
    }

    private double dpi() {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        return densityDpi > 0 ? densityDpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    private double metersPerPixel() {
        return scale * METERS_PER_INCH / dpi();
    }

    // Before the first layout the screen size stands in for the view size.
    private float viewWidth() {
        return getWidth() > 0 ? getWidth() : Math.max(1, getResources().getDisplayMetrics().widthPixels);
    }

    private float viewHeight() {
        return getHeight() > 0 ? getHeight() : Math.max(1, getResources().getDisplayMetrics().heightPixels);
    }

    private Point toMap(float screenX, float screenY) {
        double unitsPerPixel = metersPerPixel();
        double right = screenX - viewWidth() / 2;
        double up = viewHeight() / 2 - screenY;
        double r = Math.toRadians(rotation);
        double x = right * Math.cos(r) + up * Math.sin(r);
        double y = -right * Math.sin(r) + up * Math.cos(r);
        return new Point(centerX + unitsPerPixel * x, centerY + unitsPerPixel * y, spatialReference());
    }

    private PointF toScreen(Geometry geometry) {
        if (geometry == null || geometry.isEmpty() || !hasViewpoint()) {
            return null;
        }
        Point point = geometry instanceof Point ? (Point) geometry : geometry.getExtent().getCenter();
        if (point.getSpatialReference() != null) {
            point = (Point) GeometryEngine.project(point, spatialReference());
        }
        double unitsPerPixel = metersPerPixel();
        double x = (point.getX() - centerX) / unitsPerPixel;
        double y = (point.getY() - centerY) / unitsPerPixel;
        double r = Math.toRadians(rotation);
        double right = x * Math.cos(r) - y * Math.sin(r);
        double up = x * Math.sin(r) + y * Math.cos(r);
        return new PointF((float) (viewWidth() / 2 + right), (float) (viewHeight() / 2 - up));
    }
}
