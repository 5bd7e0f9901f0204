package com.nordara.onstation.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.nordara.onstation.log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.roundToInt

class ImageRotator {
    companion object {
        const val TYPE_ORIGINAL = 1
        const val TYPE_THUMBNAIL = 2
        const val MAX_WIDTH = 1000
        const val MAX_HEIGHT = 1000
        const val MAX_WIDTH_THUMBNAIL = 320
        const val MAX_HEIGHT_THUMBNAIL = 320

        @Throws(IOException::class, SecurityException::class)
        fun handleBitmapDownsamplingAndRotation(imageFile:File, imageType: Int):Bitmap?{

            var imageBitmap:Bitmap?
            val options = BitmapFactory.Options()
            // This fills only outWidth and outHeight and allocates no pixels. The stream is
            // consumed, so the full decode below opens the file again.
            options.inJustDecodeBounds = true
            FileInputStream(imageFile).use { fis ->
                BitmapFactory.decodeStream(fis, null, options)
            }

            val manufacturer = Build.MANUFACTURER
            val outHeight = options.outHeight
            val outWidth = options.outWidth
            println(" @1234 get width of bitmap" + manufacturer + " " + outWidth)
            println(" @1234 get Height of bitmap" + manufacturer + " " + outHeight)

            var imageHeight = outHeight.toFloat()
            var imageWidth = outWidth.toFloat()
            // Any type other than TYPE_ORIGINAL uses the thumbnail limits.
            var scaleFactor = if(imageType == TYPE_ORIGINAL) {
                MAX_HEIGHT
            } else {
                MAX_HEIGHT_THUMBNAIL
            }.toFloat()
            val h = imageHeight/scaleFactor
            scaleFactor = if(imageType == TYPE_ORIGINAL) {
                MAX_WIDTH
            } else {
                MAX_WIDTH_THUMBNAIL
            }.toFloat()
            val w = imageWidth/scaleFactor

            // The larger ratio wins so both sides fit. A 4000x3000 original gives ratios 3 and 4,
            // so 1000x750, or 320x240 as a thumbnail. Images under the limit get a ratio below 1
            // and are scaled up.
            val scaleFinal = if(h>w) {
                h
            } else{
                w
            }
            imageHeight /= scaleFinal
            imageWidth /= scaleFinal

            imageHeight = (imageHeight.roundToInt()).toFloat()
            imageWidth = (imageWidth.roundToInt()).toFloat()

            println(" @1234 get width of bitmap after rounding for $manufacturer ${imageWidth.roundToInt()}")
            println(" @1234 get Height of bitmap after rounding for $manufacturer ${imageHeight.roundToInt()}")

            options.inJustDecodeBounds = false
            FileInputStream(imageFile).use { fis ->
                imageBitmap = BitmapFactory.decodeStream(fis, null, options)
            }

            // The size comes from the unrotated dimensions. A 90 or 270 degree EXIF rotation swaps
            // width and height afterwards, which still fits because both limits are square.
            // A file the decoder cannot read gives no bitmap, and null is returned below.
            imageBitmap = imageBitmap?.let { Bitmap.createScaledBitmap(it,
                imageWidth.roundToInt(),
                imageHeight.roundToInt(),
                false) } // false preserves performance

            return if(imageBitmap != null) {
                if(imageType == TYPE_ORIGINAL) {
                    rotateImageIfRequired(imageBitmap!!, imageFile)
                } else {
                    rotateImageIfRequired(imageBitmap!!, imageFile)
                }
            } else {
                null
            }
        }

        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            log { "raw height and width of img, $height, $width"}
            // Returns 1 when the image already fits both requested sides.
            val inSampleSize: Int = if (height > reqHeight || width > reqWidth) {
                // Calculate ratios of height and width to requested height and width
                val heightRatio = (height.toFloat() / reqHeight.toFloat()).roundToInt()
                val widthRatio = (width.toFloat() / reqWidth.toFloat()).roundToInt()
                log { "height ratio: $heightRatio, width ratio: $widthRatio" }

                // Choose the smallest ratio as inSampleSize value, this will guarantee
// a final image with both dimensions larger than or equal to the
// requested height and width.
                val sampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
                log { "inSampleSize = $sampleSize" }
                // This offers some additional logic in case the image has a strange
// aspect ratio. For example, a panorama may have a much larger
// width than height. In these cases the total pixels might still
// end up being too large to fit into memory. So we should be
// more aggressive with sample down the image (=larger inSampleSize).

                val totalPixels = (width * height).toFloat()
                // Anything more than 2x the requested pixels we'll sample down further
                val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()
                calculateInSampleSize(totalPixels, sampleSize, totalReqPixelsCap)
            } else 1
            return inSampleSize
        }

        private fun calculateInSampleSize(
            totalPixels: Float,
            inSampleSize: Int,
            totalReqPixelsCap: Float
        ): Int {
            var inSampleSize1 = inSampleSize
            // The sample size grows until the subsampled pixel count is within the cap. With
            // 12,000,000 pixels and a cap of 2,000,000, starting from 1 it stops at 3 (1,333,333).
            while (totalPixels / (inSampleSize1 * inSampleSize1) > totalReqPixelsCap) {
                inSampleSize1++
            }
            return inSampleSize1
        }

        @Throws(IOException::class, SecurityException::class)
        fun rotateImageIfRequired(img:Bitmap, imageFile: File): Bitmap {

            val ei: ExifInterface
            FileInputStream(imageFile).use { fis ->
                ei = ExifInterface(fis)
            }

            // A missing orientation falls back to ORIENTATION_UNDEFINED and leaves the image
            // untouched. Flipped and transposed orientations are also left as they are.
            val orientation: Int =
                ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    log { "rotating image" }
                    return rotateImage(img, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    log { "rotating image" }
                    return rotateImage(img, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    log { "rotating image" }
                    return rotateImage(img, 270f)
                }
                else -> {
                    log { "not rotating image" }
                    return img
                }
            }
        }

        private fun rotateImage(img: Bitmap, degree: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degree)
            val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            img.recycle()
            return rotatedImg
        }
    }


}
