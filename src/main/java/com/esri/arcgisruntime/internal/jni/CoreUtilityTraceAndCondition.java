/*
 * Java handle for a native trace condition that joins a left and a right expression with AND. The
 * constructor hands both expression handles to native code, and the getters fetch them back
 * through jp_2.b.
 */
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityTraceAndCondition extends jp_2 {

    private CoreUtilityTraceAndCondition() {}

    // Wraps an existing native handle; returns null for a zero handle.
    public static CoreUtilityTraceAndCondition a(long pointer) {
        CoreUtilityTraceAndCondition instance = null;

        if (pointer != 0) {
            instance = new CoreUtilityTraceAndCondition();

            // Any nonzero value already held by the new instance goes to nativeDestroy before the
            // adopted pointer overwrites it.
            if (instance.a != 0) {
                nativeDestroy(instance.a);
            }

            instance.a = pointer;
        }

        return instance;
    }

    public CoreUtilityTraceAndCondition(jp_2 leftExpression, jp_2 rightExpression) {
        // Either expression may be null; a null expression is then sent to native code as handle
        // 0.
        long leftHandle = leftExpression != null ? leftExpression.e() : 0;
        long rightHandle = rightExpression != null ? rightExpression.e() : 0;

        a = nativeCreateWithTraceConditions(leftHandle, rightHandle);
    }

    public jp_2 a() {
        return jp_2.b(nativeGetLeftExpression(e()));
    }

    public jp_2 b() {
        return jp_2.b(nativeGetRightExpression(e()));
    }

    private static native long nativeCreateWithTraceConditions(long leftHandle, long rightHandle);

    private static native long nativeGetLeftExpression(long ptr);

    private static native long nativeGetRightExpression(long ptr);

}
