// Stand-in for the ArcGIS Runtime class
// com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener, written from the app's calls: a
// View.OnTouchListener built with (context, mapView) whose gesture methods the app overrides
// (onSingleTapConfirmed, onDoubleTap, onRotate, onDoubleTouchDrag, onScroll, onUp). The default
// methods move the map: a scroll pans, a double tap zooms in, a double-touch drag zooms, two fingers
// pinch-zoom and rotate. A method that returns true without calling these leaves the map alone.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class DefaultMapViewOnTouchListener implements View.OnTouchListener {

    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private double lastTwoFingerAngle = Double.NaN;
    private float lastDoubleTouchDragY = Float.NaN;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        this.mapView = mapView;
        Context gestureContext = context != null ? context : mapView.getContext();
        gestureDetector = new GestureDetector(gestureContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastDoubleTouchDragY = e.getY();
                return DefaultMapViewOnTouchListener.this.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    return onDoubleTouchDrag(e);
                }
                return false;
            }

            // There is no onFling here, so a fast swipe stops when the finger lifts, where the
            // library's default listener lets the map keep gliding.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return DefaultMapViewOnTouchListener.this.onScroll(e1, e2, distanceX, distanceY);
            }
        }, new Handler(Looper.getMainLooper()));
        scaleGestureDetector = new ScaleGestureDetector(gestureContext,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        DefaultMapViewOnTouchListener.this.mapView.zoomBy(
                                detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() == 2) {
            // Screen angles grow clockwise; the rotation handed on is counter-clockwise.
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !Double.isNaN(lastTwoFingerAngle)) {
                double change = lastTwoFingerAngle - angle;
                if (change > 180) {
                    change -= 360;
                } else if (change < -180) {
                    change += 360;
                }
                onRotate(event, change);
            }
            lastTwoFingerAngle = angle;
        } else {
            lastTwoFingerAngle = Double.NaN;
        }
        // Only one-finger events reach the gesture detector, so a two-finger tap does nothing
        // here, while the library's default listener zooms out on it.
        if (!scaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onUp(event);
        }
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    /** Zooms in twice, keeping the tapped place under the finger. */
    public boolean onDoubleTap(MotionEvent event) {
        mapView.zoomBy(2, event.getX(), event.getY());
        return true;
    }

    /** Rotates the map counter-clockwise by rotationAngle degrees. */
    public boolean onRotate(MotionEvent event, double rotationAngle) {
        mapView.rotateBy(rotationAngle);
        return true;
    }

    /** After a double tap, dragging up zooms in and dragging down zooms out. */
    public boolean onDoubleTouchDrag(MotionEvent event) {
        if (!Float.isNaN(lastDoubleTouchDragY)) {
            float density = mapView.getResources().getDisplayMetrics().density;
            double factor = Math.pow(2, (lastDoubleTouchDragY - event.getY()) / (100 * density));
            mapView.zoomBy(factor, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        }
        lastDoubleTouchDragY = event.getY();
        return true;
    }

    /** Pans the map with the finger. */
    public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
        mapView.panBy(distanceX, distanceY);
        return true;
    }

    public boolean onUp(MotionEvent event) {
        return false;
    }
}
