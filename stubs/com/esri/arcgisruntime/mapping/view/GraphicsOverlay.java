// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.GraphicsOverlay, written
// from the app's calls: GraphicsOverlay(), renderer, graphics. The map view showing the overlay
// redraws when its graphics change.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.util.ListenableList;

public class GraphicsOverlay {

    private final ListenableList<Graphic> graphics =
            new ListenableList<>(graphic -> redraw(), graphic -> redraw());
    private Renderer renderer;
    private MapView mapView;

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        redraw();
    }

    void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    private void redraw() {
        if (mapView != null) {
            mapView.requestDraw();
        }
    }
}
