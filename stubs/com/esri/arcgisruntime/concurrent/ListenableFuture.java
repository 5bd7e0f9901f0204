// Stand-in for the ArcGIS Runtime interface com.esri.arcgisruntime.concurrent.ListenableFuture, written
// from the app's calls (addDoneListener and get).
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    /** The listener runs on the main thread once the result is there. */
    void addDoneListener(Runnable listener);
}
