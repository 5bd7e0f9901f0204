// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.SimpleMarkerSymbol, written
// from the app's calls (SimpleMarkerSymbol(style, color, size) with X, TRIANGLE and CIRCLE, and the
// outline property).
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class SimpleMarkerSymbol extends Symbol {

    /**
     * This enum has only three styles, while the real one also has CROSS, DIAMOND and SQUARE.
     */
    public enum Style {
        CIRCLE,
        TRIANGLE,
        X
    }

    private final Style style;
    private final int color;
    private final float size;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public Style getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    @Override
    public void draw(Canvas canvas, float x, float y, float density) {
        float half = size * density / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Paint outlinePaint = null;
        if (outline != null) {
            outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setColor(outline.getColor());
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(outline.getWidth() * density);
        }
        switch (style) {
            case CIRCLE:
                canvas.drawCircle(x, y, half, paint);
                if (outlinePaint != null) {
                    canvas.drawCircle(x, y, half, outlinePaint);
                }
                break;
            case TRIANGLE:
                Path triangle = new Path();
                triangle.moveTo(x, y - half);
                triangle.lineTo(x + half, y + half);
                triangle.lineTo(x - half, y + half);
                triangle.close();
                canvas.drawPath(triangle, paint);
                if (outlinePaint != null) {
                    canvas.drawPath(triangle, outlinePaint);
                }
                break;
            case X:
                // The cross is stroked; an outline is drawn under it, wider.
                if (outlinePaint != null) {
                    outlinePaint.setStrokeWidth(Math.max(2, half / 2) + outline.getWidth() * density);
                    canvas.drawLine(x - half, y - half, x + half, y + half, outlinePaint);
                    canvas.drawLine(x - half, y + half, x + half, y - half, outlinePaint);
                }
                paint.setStrokeWidth(Math.max(2, half / 2));
                canvas.drawLine(x - half, y - half, x + half, y + half, paint);
                canvas.drawLine(x - half, y + half, x + half, y - half, paint);
                break;
        }
    }

    @Override
    public RectF bounds(float x, float y, float density) {
        float half = size * density / 2;
        return new RectF(x - half, y - half, x + half, y + half);
    }
}
