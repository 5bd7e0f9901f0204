// Helper of the ArcGIS Runtime stand-in (no class of the library): runs listeners on the main thread,
// after the caller's current work, as the map view's events arrive there.
package com.esri.arcgisruntime.internal.standin;

import android.os.Handler;
import android.os.Looper;

public final class UiThread {

    private static Handler handler;

    private UiThread() {}

    public static synchronized void post(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }
}
