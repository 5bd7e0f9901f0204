// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.CoreUtilityCategory, written
// from the calls of the app's own jni files: a native handle, read with a() and wrapped with a(long).
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityCategory {

    private long handle;

    private CoreUtilityCategory() {
    }

    /** Wraps a handle; null for handle 0. */
    public static CoreUtilityCategory a(long handle) {
        if (handle == 0) {
            return null;
        }
        CoreUtilityCategory wrapper = new CoreUtilityCategory();
        wrapper.handle = handle;
        return wrapper;
    }

    /** The native handle. */
    public long a() {
        return handle;
    }
}
