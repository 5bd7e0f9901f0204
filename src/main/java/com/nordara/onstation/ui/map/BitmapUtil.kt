/*
 * Decodes an image Uri into a bitmap that fits a maximum box and is turned upright.
 * getBitmapFromUri opens the Uri three times: once to read the bounds, once to decode with
 * power-of-two subsampling plus a final exact scale, and once in rotateByExif to read the
 * orientation tag. getThumbnail builds on it, decoding with a fourfold margin before it
 * centre-crops. Any step that cannot open or decode the image ends with null.
 */
package com.nordara.onstation.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.nordara.onstation.App
import kotlin.math.min

/**
 * Decodes images from a Uri (file or content) no larger than the given size, turned upright by
 * their EXIF orientation.
 */
internal object BitmapUtil {

    /**
     * Scales the image down, keeping its proportions, until it fits maxWidth x maxHeight. Smaller
     * images keep their size. Returns null when the Uri cannot be read or decoded.
     */
    fun getBitmapFromUri(context: Context, uri: Uri?, maxWidth: Int, maxHeight: Int): Bitmap? {
        if (uri == null) return null
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap, so only a stream that cannot be opened returns here.
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Power-of-two subsampling first, so a large photo is never decoded at full size.
        var sampleSize = 1
        // Both halved dimensions must still reach the box, so subsampling never undershoots it.
        // Example: a 4000x3000 image with a 1000x1000 box doubles to 2, then stops because 3000/4
        // = 750 < 1000, and decodes at 2000x1500.
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null

        // Continuing the example: min(1000/2000, 1000/1500) = 0.5 gives 1000x750. The outer min
        // with 1 keeps small images from being enlarged.
        val scale = min(1f, min(maxWidth.toFloat() / decoded.width, maxHeight.toFloat() / decoded.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            decoded
        }
        return rotateByExif(context, uri, scaled)
    }

    /**
     * A width x height thumbnail, centre-cropped from the image.
     */
    fun getThumbnail(uri: Uri, width: Int, height: Int): Bitmap? {
        // Decoding at four times the thumbnail size leaves detail for the crop without a full-size
        // decode.
        val bitmap = getBitmapFromUri(App.ctx, uri, width * 4, height * 4) ?: return null
        return ThumbnailUtils.extractThumbnail(bitmap, width, height)
    }

    private fun rotateByExif(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // An EXIF read that fails, or a stream that cannot be opened, counts as normal
        // orientation, so the bitmap comes back unrotated.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three pure rotations are applied. Every other orientation value returns the
        // bitmap as it is.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        // Returns a new bitmap. For 90 or 270 degrees its width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
