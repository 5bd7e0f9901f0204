// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.jp_2, written
// from the calls of the app's own jni files (CoreUtility*Comparison/Condition extend it): a wrapper
// of a native handle kept in field a. The stand-in has no native library, so a handle is a plain
// number and destroying one frees nothing.
package com.esri.arcgisruntime.internal.jni;

public class jp_2 {

    protected long a;

    protected jp_2() {
    }

    /** The native handle. */
    public long e() {
        return a;
    }

    /** Wraps a handle; null for handle 0. */
    public static jp_2 b(long handle) {
        if (handle == 0) {
            return null;
        }
        jp_2 wrapper = new jp_2();
        wrapper.a = handle;
        return wrapper;
    }

    protected static void nativeDestroy(long handle) {
    }
}
