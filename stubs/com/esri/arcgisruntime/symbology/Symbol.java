// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.Symbol, written from the
// app's calls (the common type of the marker symbols). A symbol draws itself at a screen point and
// reports the screen box it covers, which the map view uses to draw and to identify graphics.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class Symbol {

    Symbol() {}

    /** Draws the symbol for a point at screen position (x, y); density is pixels per dp. */
    public abstract void draw(Canvas canvas, float x, float y, float density);

    /** The screen box the symbol covers for a point at (x, y). */
    public abstract RectF bounds(float x, float y, float density);
}
