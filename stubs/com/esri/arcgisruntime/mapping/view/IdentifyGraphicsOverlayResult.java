// Stand-in for the ArcGIS Runtime class
// com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult, written from the app's calls
// (getGraphics: the graphics found, topmost first).
package com.esri.arcgisruntime.mapping.view;

import java.util.Collections;
import java.util.List;

public final class IdentifyGraphicsOverlayResult {

    private final GraphicsOverlay graphicsOverlay;
    private final List<Graphic> graphics;

    IdentifyGraphicsOverlayResult(GraphicsOverlay graphicsOverlay, List<Graphic> graphics) {
        this.graphicsOverlay = graphicsOverlay;
        this.graphics = Collections.unmodifiableList(graphics);
    }

    public GraphicsOverlay getGraphicsOverlay() {
        return graphicsOverlay;
    }

    public List<Graphic> getGraphics() {
        return graphics;
    }
}
