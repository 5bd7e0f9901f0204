// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.SimpleLineSymbol, written from
// the app's calls (SimpleLineSymbol(style, color, width), used as a marker outline).
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class SimpleLineSymbol extends Symbol {

    public enum Style {
        SOLID
    }

    private final Style style;
    private final int color;
    private final float width;

    public SimpleLineSymbol(Style style, int color, float width) {
        this.style = style;
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    /** A line symbol on a point is a dot of the line's width. */
    @Override
    public void draw(Canvas canvas, float x, float y, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(x, y, width * density / 2, paint);
    }

    @Override
    public RectF bounds(float x, float y, float density) {
        float half = width * density / 2;
        return new RectF(x - half, y - half, x + half, y + half);
    }
}
