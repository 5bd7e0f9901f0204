// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.PictureMarkerSymbol, written
// from the app's calls (createAsync(BitmapDrawable), width, height and offsetY). Sizes are in dp; a
// positive offsetY moves the picture up, so offsetY = height / 2 stands the picture on its point.
package com.esri.arcgisruntime.symbology;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.standin.CompletedFuture;

/**
 * Draws a bitmap as a point marker, sized in dp from the bitmap's own density and centred on the
 * point, raised by offsetY.
 */
public class PictureMarkerSymbol extends Symbol {

    private final Bitmap image;
    private float width;
    private float height;
    private float offsetY;

    private PictureMarkerSymbol(BitmapDrawable drawable) {
        image = drawable.getBitmap();
        // A 96-pixel bitmap at density 320 gives factor 2, so 48 dp; zero or unset density counts
        // as 160.
        float density = drawable.getBitmap().getDensity() > 0
                ? drawable.getBitmap().getDensity() / 160f : 1f;
        width = image.getWidth() / density;
        height = image.getHeight() / density;
    }

    public static ListenableFuture<PictureMarkerSymbol> createAsync(BitmapDrawable drawable) {
        return CompletedFuture.of(new PictureMarkerSymbol(drawable));
    }

    public Bitmap getImage() {
        return image;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public void draw(Canvas canvas, float x, float y, float density) {
        canvas.drawBitmap(image, null, bounds(x, y, density), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    @Override
    public RectF bounds(float x, float y, float density) {
        float cx = x;
        float cy = y - offsetY * density;
        float halfWidth = width * density / 2;
        float halfHeight = height * density / 2;
        return new RectF(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
    }
}
