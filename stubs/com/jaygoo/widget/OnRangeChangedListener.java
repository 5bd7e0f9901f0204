// Stands in for OnRangeChangedListener of Jay-Goo's RangeSeekBar library (com.jaygoo.widget),
// which no registry here serves. Written from the app's listener: the new left and right values,
// and the start and end of a drag of the left or right thumb.
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
