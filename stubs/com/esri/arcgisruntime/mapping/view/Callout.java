// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.Callout, written from the
// app's calls: setContent, setLocation, setStyle (Callout.Style(context, xmlResId)), show, dismiss.
// The content view is shown inside the map view, standing on its map location, and follows it when
// the viewpoint changes. The style is kept, not drawn.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.geometry.Point;

public class Callout {

    public static class Style {

        private final int xmlResId;

        public Style(Context context, int xmlResId) {
            // The context is ignored and the XML resource is never read, whereas the library's
            // Style takes the callout's leader, colours and sizes from it.
            this.xmlResId = xmlResId;
        }
    }

    private final MapView mapView;
    private View content;
    private Point location;
    private Style style;
    private boolean showing;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    public void setContent(View content) {
        boolean wasShowing = showing;
        if (wasShowing) {
            dismiss();
        }
        this.content = content;
        if (wasShowing) {
            show();
        }
    }

    public void setLocation(Point location) {
        this.location = location;
        position();
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void show() {
        if (content == null) {
            return;
        }
        if (content.getParent() != mapView) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // The bare content view is added with no frame or leader line, where the library's
            // callout draws both around the content.
            mapView.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showing = true;
        position();
    }

    public void dismiss() {
        if (content != null && content.getParent() == mapView) {
            mapView.removeView(content);
        }
        showing = false;
    }

    /** Puts the content's bottom centre on the location's screen point. */
    void position() {
        if (!showing || location == null) {
            return;
        }
        android.graphics.Point screenPoint = mapView.locationToScreen(location);
        if (screenPoint == null) {
            return;
        }
        content.setTranslationX(screenPoint.x - content.getMeasuredWidth() / 2f);
        content.setTranslationY(screenPoint.y - content.getMeasuredHeight());
    }
}
