// Stand-in for the ArcGIS Runtime interface com.esri.arcgisruntime.loadable.Loadable, written from the
// app's calls (loadStatus, loadAsync, addDoneLoadingListener) on maps, basemaps and tables.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {

    LoadStatus getLoadStatus();

    ArcGISRuntimeException getLoadError();

    /**
     * Unlike the library's Loadable, this interface has no retryLoadAsync or cancelLoad, so a
     * failed load cannot be retried through it.
     */
    void loadAsync();

    /** Runs on the main thread when loading ends, at once (posted) if it has already ended. */
    void addDoneLoadingListener(Runnable listener);
}
