// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.jf, written
// from the calls of the app's own jni files: a comparison operator carried as its native int value,
// read with a() and wrapped with a(int).
package com.esri.arcgisruntime.internal.jni;

public final class jf {

    private final int value;

    private jf(int value) {
        this.value = value;
    }

    public static jf a(int value) {
        return new jf(value);
    }

    public int a() {
        return value;
    }
}
