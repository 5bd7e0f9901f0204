// Stands in for RangeSeekBar of Jay-Goo's RangeSeekBar library (com.jaygoo.widget), which no
// registry here serves. Written from the app's calls only: setRange, setSteps, setProgress and
// setOnRangeChangedListener. A plain View keeping a left and a right value inside the range
// (0 to 100 until setRange), moved by dragging the nearer thumb; it draws a bar, the step marks,
// the selected part and the two thumbs, and tells the listener when the values change (isFromUser
// false when set by a call).
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private float min = 0f;
    private float max = 100f;
    private float leftValue = 0f;
    private float rightValue = 100f;
    private int steps = 0;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Attributes go only to View here, while the library's RangeSeekBar reads its own rsb_
     * attributes (such as min, max, mode and steps) from them, so values set in a layout have no
     * effect in this stub.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the range; a range other than the current one is selected whole. */
    public void setRange(float min, float max) {
        if (min != this.min || max != this.max) {
            this.min = min;
            this.max = max;
            setValues(min, max, false);
        }
    }

    /** Divides the bar into this many steps, drawn as marks. */
    public void setSteps(int steps) {
        this.steps = steps;
        invalidate();
    }

    /** Sets the left and right values, kept inside the range and in order. */
    public void setProgress(float leftValue, float rightValue) {
        setValues(leftValue, rightValue, false);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private void setValues(float left, float right, boolean fromUser) {
        float newLeft = Math.max(min, Math.min(left, max));
        float newRight = Math.max(newLeft, Math.max(min, Math.min(right, max)));
        boolean changed = newLeft != leftValue || newRight != rightValue;
        leftValue = newLeft;
        rightValue = newRight;
        invalidate();
        if (changed && listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, fromUser);
        }
    }

    private float thumbRadius() {
        return getResources().getDisplayMetrics().density * 10f;
    }

    private float xOf(float value) {
        float start = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - start;
        return max > min ? start + width * (value - min) / (max - min) : start;
    }

    private float valueOf(float x) {
        float start = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - start;
        if (width <= 0f) {
            return min;
        }
        return min + (max - min) * Math.max(0f, Math.min(1f, (x - start) / width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueOf(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                draggingLeft = Math.abs(value - leftValue) < Math.abs(value - rightValue)
                        || (value < leftValue);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(value);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float value) {
        if (draggingLeft) {
            setValues(Math.min(value, rightValue), rightValue, true);
        } else {
            setValues(leftValue, Math.max(value, leftValue), true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius() * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(4f * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        for (int i = 0; steps > 0 && i <= steps; i++) {
            float x = xOf(min + (max - min) * i / steps);
            canvas.drawLine(x, y - 6f * density, x, y + 6f * density, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(xOf(leftValue), y, xOf(rightValue), y, paint);
        canvas.drawCircle(xOf(leftValue), y, thumbRadius(), paint);
        canvas.drawCircle(xOf(rightValue), y, thumbRadius(), paint);
    }
}
