// Stand-in for the ArcGIS Runtime internal class com.esri.arcgisruntime.internal.jni.jg, written
// from the calls of the app's own jni files: a comparison operator carried as its native int value,
// read with a() and wrapped with a(int).
package com.esri.arcgisruntime.internal.jni;

public final class jg {

    private final int value;

    private jg(int value) {
        this.value = value;
    }

    public static jg a(int value) {
        return new jg(value);
    }

    public int a() {
        return value;
    }
}
