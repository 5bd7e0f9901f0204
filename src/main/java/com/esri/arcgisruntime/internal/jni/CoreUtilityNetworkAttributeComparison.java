/*
 * Java handle for a native comparison whose left side is a utility network attribute and whose
 * right side is either a second attribute or a value element, depending on which constructor is
 * used. The static factory adopts an existing native pointer. The getters fetch each part through
 * native calls and convert the returned handles with the matching factory method.
 */
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityNetworkAttributeComparison extends jp_2 {

    private CoreUtilityNetworkAttributeComparison() {}

    // Wraps an existing native handle; returns null for a zero handle.
    public static CoreUtilityNetworkAttributeComparison a(long pointer) {
        CoreUtilityNetworkAttributeComparison instance = null;

        if (pointer != 0) {
            instance = new CoreUtilityNetworkAttributeComparison();

            // Any nonzero value already held by the new instance goes to nativeDestroy before the
            // adopted pointer overwrites it.
            if (instance.a != 0) {
                nativeDestroy(instance.a);
            }

            instance.a = pointer;
        }

        return instance;
    }

    public CoreUtilityNetworkAttributeComparison(CoreUtilityNetworkAttribute attribute,
                                                 jf comparisonOperator,
                                                 CoreUtilityNetworkAttribute otherAttribute) {
        // Null attributes are sent to native code as handle 0; comparisonOperator is dereferenced
        // directly, so it must not be null.
        long attributeHandle = attribute != null ? attribute.a() : 0;
        long otherAttributeHandle = otherAttribute != null ? otherAttribute.a() : 0;

        a = nativeCreateWithAttribute(attributeHandle, comparisonOperator.a(), otherAttributeHandle);
    }

    public CoreUtilityNetworkAttributeComparison(CoreUtilityNetworkAttribute attribute,
                                                 jf comparisonOperator,
                                                 CoreElement element) {
        long attributeHandle = attribute != null ? attribute.a() : 0;
        long elementHandle = element != null ? element.a() : 0;

        // Same null handling as the attribute form, but the right side is a value element and
        // native code builds it through the value entry point.
        a = nativeCreateWithValue(attributeHandle, comparisonOperator.a(), elementHandle);
    }

    public CoreUtilityNetworkAttribute b() {
        return CoreUtilityNetworkAttribute.a(nativeGetNetworkAttribute(e()));
    }

    public jf a() {
        return jf.a(nativeGetComparisonOperator(e()));
    }

    public CoreUtilityNetworkAttribute c() {
        return CoreUtilityNetworkAttribute.a(nativeGetOtherNetworkAttribute(e()));
    }

    public CoreElement d() {
        return CoreElement.a(nativeGetValue(e()));
    }

    private static native long nativeCreateWithAttribute(long attributeHandle, int comparisonOperator, long otherAttributeHandle);

    private static native long nativeCreateWithValue(long attributeHandle, int comparisonOperator, long elementHandle);

    private static native long nativeGetNetworkAttribute(long ptr);

    private static native int nativeGetComparisonOperator(long ptr);

    private static native long nativeGetOtherNetworkAttribute(long ptr);

    private static native long nativeGetValue(long ptr);
}
