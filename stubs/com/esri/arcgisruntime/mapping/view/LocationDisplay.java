// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.LocationDisplay, written
// from the app's calls: startAsync, stop, isStarted, autoPanMode (AutoPanMode.OFF). The app takes its
// fixes from its own location service; this display keeps only its started state and pan mode.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.standin.CompletedFuture;

public final class LocationDisplay {

    public enum AutoPanMode {
        OFF,
        RECENTER
    }

    private boolean started;
    private AutoPanMode autoPanMode = AutoPanMode.OFF;

    LocationDisplay() {}

    public ListenableFuture<Void> startAsync() {
        // Always succeeds at once; the library starts its location source, which can fail without
        // location permission.
        started = true;
        return CompletedFuture.of(null);
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    public void setAutoPanMode(AutoPanMode autoPanMode) {
        this.autoPanMode = autoPanMode;
    }
}
