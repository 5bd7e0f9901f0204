/*
 * Draws overlays onto photo bitmaps and wraps the result as BitmapDrawables using App.ctx
 * resources. addInfoToImage decodes an image file, then draws translucent dark rectangles under a
 * reading text near the bottom and under a word-wrapped user label near the top. superimposeBitmap
 * frames a smaller bitmap with addBorder and pastes it at the bottom-left of a copy of another
 * bitmap. Both methods draw on RGB_565 copies, never on the bitmaps they were given.
 */
package com.nordara.onstation.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.text.LineBreaker
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.nordara.onstation.App
import com.nordara.onstation.draw
import java.io.File

object DrawableUtil {

    /**
     * add info to a bitmap image read from a file
     */
    fun addInfoToImage(file: File, stationFinderReadingText: String, textSizeDp1: Int, horizontalOffset1: Int, horizontalOffset2: Int, verticalOffset2: Int,
                       includeStationFinderReading: Boolean, currentEnteredText: String): BitmapDrawable {

        // Decoded bitmaps are immutable, so this mutable copy is what lets the Canvas draw on it,
        // and use closes the stream after decoding.
        var bitmap: Bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }.copy(Bitmap.Config.RGB_565, true)

        println { " @1234 get width of bitmap${bitmap.width}" }
        println { " @1234 get Height of bitmap${bitmap.height}" }

        var paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textSize = textSizeDp1.toFloat()
        }
        var bounds: Rect = Rect().apply {
            paint.getTextBounds(stationFinderReadingText, 0, stationFinderReadingText.length, this)
        }

        var paint2 = Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textSize = textSizeDp1.toFloat()
        }

        var bounds2 = Rect()
        var staticLayout: StaticLayout? = null
        var textHeight = -1
        //If the user label is blank don't show this element
        //If contains value..get the TextPaint from the StaticLayout
        // If the provided text is longer than textWidth
        // pixels, it will word wrap.  Text must break on spaces to wrap cleanly.
        if (currentEnteredText.length > 0) {
            var textPaint = TextPaint()
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.set(paint)
            var userLabelLength = currentEnteredText.length

            var spannable = currentEnteredText
            // The wrap width is the bitmap width minus 50, e.g. 1030 px lines on a 1080 px photo,
            // and textHeight becomes the height of all laid-out lines.
            staticLayout = StaticLayout.Builder.obtain(spannable, 0, userLabelLength, textPaint, bitmap.width - 50)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD)
                    .build()


            textHeight = staticLayout.height
        }

        var bounds3 = Rect().apply {
            paint.getTextBounds(currentEnteredText, 0, currentEnteredText.length, this)
        }

        if (textHeight == -1) {
            textHeight = bounds3.height() + 90
        }

        var canvas = Canvas(bitmap)
        var x = canvas.width

        var y = bitmap.height - 20

        val x3 = canvas.width
        val y3 = 10f + verticalOffset2


        // Band widths come from the screen width in pixels, not from the bitmap width.
        val displayMetrics = App.ctx.resources.displayMetrics;
        val containerWidth = displayMetrics.widthPixels


        // Black at alpha 70 out of 255 gives a translucent shade under the text.
        val transRed = Paint()
        transRed.setARGB(70, 0, 0, 0)

        //draw the filename rect
        if (includeStationFinderReading) {
            // The band covers the bottom 70 px starting at x 120; the text baseline sits 20 px
            // above the bottom edge and is centred at 130 plus half the bitmap width.
            canvas.drawRect(Rect(120, bitmap.height - 70, containerWidth, bitmap.height), transRed)
            canvas.drawText(stationFinderReadingText, 130 + (bitmap.width / 2).toFloat(), y.toFloat(), paint)
        }
        //draw the "user label" rect and text
        if (currentEnteredText.length > 0) {
            //adjust the size to hold addition space for multiline...
            val customRect2 = Rect(0, textHeight + 20, containerWidth, 0) //+20 for spacing
            // The rect's vertical coordinates are 0 and textHeight plus 20, e.g. 0 and 120 for a
            // 100 px layout.
            canvas.drawRect(customRect2, transRed)
            if (staticLayout != null) {
                // With a verticalOffset2 of 50, y here is 20; x is half the bitmap width.
                val posY3 = y3 - 40 //quick hack to align splannableText from left
                staticLayout.draw(canvas, (bitmap.width / 2).toFloat(), posY3)
            }
        } else {
            val customRect2 = Rect(0, 70, containerWidth, 0)
            canvas.drawRect(customRect2, transRed)
        }
        return BitmapDrawable(App.ctx.resources, bitmap)
    }

    /**
     * superimpose two bitmaps
     */
    fun superimposeBitmap(original: Bitmap, superimposed: Bitmap): BitmapDrawable {

        val bitmap = original.copy(Bitmap.Config.RGB_565, true)
        val canvas = Canvas(bitmap)
        val photoHeight = superimposed.height
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // The top is chosen so the framed image, 4 px taller than superimposed, ends at the bottom
        // edge: an original 1000 px high and a superimposed bitmap 200 px high give a top of 796.
        canvas.drawBitmap(addBorder(superimposed, 2)!!,
                0f,
                (original.height - (photoHeight + 4)).toFloat(),
                paint)
        return BitmapDrawable(App.ctx.resources, bitmap)
    }

    private fun addBorder(bmp: Bitmap, borderSize: Int) : Bitmap? {
        // Each dimension grows by twice borderSize, e.g. 100x50 with a border of 2 becomes 104x54,
        // in the same pixel config.
        val bmpWithBorder = Bitmap.createBitmap(bmp.width + borderSize * 2, bmp.height + borderSize * 2, bmp.config)
        val canvas : Canvas = Canvas(bmpWithBorder)
        val customRect2 = Paint()
        customRect2.setARGB(70, 0, 0, 0)
        // The fill covers the whole new bitmap before the source is drawn over it, so only a frame
        // borderSize wide stays visible.
        canvas.drawPaint(customRect2);
        canvas.drawBitmap(bmp, borderSize.toFloat(), borderSize.toFloat(), null);
        return bmpWithBorder
    }
}
