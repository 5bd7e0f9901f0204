/*
 * Java handle for a native category-plus-comparison-operator object. The static factory adopts an
 * existing native pointer, the public constructor has native code build a new one, and the getters
 * read each part back through native calls.
 */
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityCategoryComparison extends jp_2 {

    private CoreUtilityCategoryComparison() {}

    // Wraps an existing native handle; returns null for a zero handle.
    public static CoreUtilityCategoryComparison a(long pointer) {
        CoreUtilityCategoryComparison instance = null;

        if (pointer != 0) {
            instance = new CoreUtilityCategoryComparison();

            // Any nonzero value the new instance already holds goes to nativeDestroy before the
            // given pointer replaces it.
            if (instance.a != 0) {
                nativeDestroy(instance.a);
            }

            instance.a = pointer;
        }

        return instance;
    }

    public CoreUtilityCategoryComparison(CoreUtilityCategory category, jg comparisonOperator) {
        // A null category is sent to native code as handle 0, while a null operator throws
        // NullPointerException.
        long categoryHandle = category != null ? category.a() : 0;

        a = nativeCreateWithCategory(categoryHandle, comparisonOperator.a());
    }

    public CoreUtilityCategory a() {
        return CoreUtilityCategory.a(nativeGetCategory(e()));
    }

    public jg b() {
        return jg.a(nativeGetComparisonOperator(e()));
    }

    private static native long nativeCreateWithCategory(long categoryHandle, int comparisonOperator);

    private static native int nativeGetComparisonOperator(long ptr);

    private static native long nativeGetCategory(long ptr);

}
