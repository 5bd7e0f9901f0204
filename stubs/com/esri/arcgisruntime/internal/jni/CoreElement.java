// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.CoreElement, written
// from the calls of the app's own jni files: a native handle, read with a() and wrapped with a(long).
package com.esri.arcgisruntime.internal.jni;

public class CoreElement {

    private long handle;

    private CoreElement() {
    }

    /** Wraps a handle; null for handle 0. */
    public static CoreElement a(long handle) {
        if (handle == 0) {
            return null;
        }
        CoreElement wrapper = new CoreElement();
        wrapper.handle = handle;
        return wrapper;
    }

    /** The native handle. */
    public long a() {
        return handle;
    }
}
