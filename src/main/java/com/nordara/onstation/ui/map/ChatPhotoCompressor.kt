/*
 * Rewrites a chat photo in place as a full-quality PNG and writes a smaller PNG thumbnail into the
 * cache directory, handing both files back through the two references. The original reference is
 * set first. The compressed reference is set only after the thumbnail has been written twice, so
 * it stays null if any earlier step fails.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import com.nordara.onstation.App
import com.nordara.onstation.utils.ImageRotator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

internal fun compressChatPhoto(
    originalFile: Ref.ObjectRef<File?>,
    thumbnailFullFileName: String,
    compressedFile: Ref.ObjectRef<File?>,
    currentPhotoPath: String,
) = try {
    originalFile.element = File(currentPhotoPath)
    originalFile.element?.let { photoFile ->
        val mutableBitmap = ImageRotator.handleBitmapDownsamplingAndRotation(photoFile, 1)!!
        var stream: ByteArrayOutputStream = ByteArrayOutputStream()
        mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        var byteArray: ByteArray = stream.toByteArray()
        FileOutputStream(originalFile.element!!, false).use { fos ->
            fos.write(byteArray)
            fos.flush()
        }

        originalFile.element?.let {
            // This RGB_565 copy uses 16 bits per pixel and no alpha before the thumbnail is first
            // written.
            val mutableBitmap = mutableBitmap.copy(Bitmap.Config.RGB_565, true)

            // Thumbnail
            var thumbnailFile = File(App.ctx.cacheDir.toString(), thumbnailFullFileName)
            thumbnailFile.createNewFile()

            stream = ByteArrayOutputStream()
            mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            byteArray = stream.toByteArray()
            FileOutputStream(thumbnailFile).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }

            // The thumbnail is read back with argument 2 instead of 1 and then rewritten at
            // quality 90, replacing the first copy.
            val resizedBitmap =
                ImageRotator.handleBitmapDownsamplingAndRotation(
                    thumbnailFile,
                    2,
                )!!

            stream = ByteArrayOutputStream()
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
            byteArray = stream.toByteArray()
            FileOutputStream(thumbnailFile, false).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }

            compressedFile.element = thumbnailFile
        }
    }
} catch (e: FileNotFoundException) {
    // Only a missing or unopenable file is caught; other exceptions, such as a null bitmap hitting
    // the !! calls, reach the caller.
    System.out.println("&&1234" + e.getLocalizedMessage())
}
