// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.DrawStatusChangedEvent,
// written from the app's calls (drawStatus).
package com.esri.arcgisruntime.mapping.view;

import java.util.EventObject;

public final class DrawStatusChangedEvent extends EventObject {

    private final DrawStatus drawStatus;

    DrawStatusChangedEvent(MapView source, DrawStatus drawStatus) {
        super(source);
        this.drawStatus = drawStatus;
    }

    public DrawStatus getDrawStatus() {
        return drawStatus;
    }
}
