// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.CoreUtilityNetworkAttribute, written
// from the calls of the app's own jni files: a native handle, read with a() and wrapped with a(long).
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityNetworkAttribute {

    private long handle;

    private CoreUtilityNetworkAttribute() {
    }

    /** Wraps a handle; null for handle 0. */
    public static CoreUtilityNetworkAttribute a(long handle) {
        if (handle == 0) {
            return null;
        }
        CoreUtilityNetworkAttribute wrapper = new CoreUtilityNetworkAttribute();
        wrapper.handle = handle;
        return wrapper;
    }

    /** The native handle. */
    public long a() {
        return handle;
    }
}
