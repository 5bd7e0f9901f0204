// Helper of the ArcGIS Runtime stand-in (no class of the library): the load state that maps,
// basemaps, layers and tables share. Loading checks the object's own data (onLoad) and fetches
// nothing; it ends on the main thread, then the done listeners run.
package com.esri.arcgisruntime.internal.standin;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadableObject implements Loadable {

    private transient LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    private transient ArcGISRuntimeException loadError;
    private final transient List<Runnable> doneLoadingListeners = new ArrayList<>();

    /** Checks what the object holds; throws to fail the load. */
    protected void onLoad() {
    }

    @Override
    public synchronized LoadStatus getLoadStatus() {
        return loadStatus;
    }

    @Override
    public synchronized ArcGISRuntimeException getLoadError() {
        return loadError;
    }

    @Override
    public void loadAsync() {
        synchronized (this) {
            if (loadStatus != LoadStatus.NOT_LOADED) {
                return;
            }
            loadStatus = LoadStatus.LOADING;
        }
        UiThread.post(this::loadNow);
    }

    /** Loads at once on the calling thread (used where one loadable needs another). */
    public void loadNow() {
        synchronized (this) {
            if (loadStatus == LoadStatus.LOADED || loadStatus == LoadStatus.FAILED_TO_LOAD) {
                return;
            }
            loadStatus = LoadStatus.LOADING;
        }
        ArcGISRuntimeException error = null;
        try {
            onLoad();
        } catch (ArcGISRuntimeException e) {
            error = e;
        }
        List<Runnable> listeners;
        synchronized (this) {
            loadError = error;
            loadStatus = error == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD;
            listeners = new ArrayList<>(doneLoadingListeners);
            doneLoadingListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        synchronized (this) {
            if (loadStatus != LoadStatus.LOADED && loadStatus != LoadStatus.FAILED_TO_LOAD) {
                doneLoadingListeners.add(listener);
                return;
            }
        }
        UiThread.post(listener);
    }
}
