/*
 * Writes the preview bitmap as PNG to filesDir, passes that saved file with the value 2 to
 * ImageRotator.handleBitmapDownsamplingAndRotation, then writes the returned bitmap as PNG to
 * cacheDir and returns only that thumbnail file.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import com.nordara.onstation.App
import com.nordara.onstation.utils.ImageRotator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

// Stores the video preview frame in full size and a downsampled copy as thumbnail.
suspend fun saveVideoMessageFiles(
    previewBitmap: Bitmap,
    originalFullFileName: String,
    thumbnailFullFileName: String
) : File {


    val frameFile = File(App.ctx.filesDir, originalFullFileName)
    frameFile.createNewFile()

    val bos = ByteArrayOutputStream()

    previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)

    val bitmapData = bos.toByteArray()


    var fos = FileOutputStream(frameFile)
    fos.write(bitmapData)
    fos.flush()
    fos.close()


    // Reads the frame back from disk, so it must follow the close of the first stream.
    val rotatedBitmap = ImageRotator.handleBitmapDownsamplingAndRotation(frameFile, 2)


    val thumbnailFile = File("${App.ctx.cacheDir}", thumbnailFullFileName)
    thumbnailFile.createNewFile()

    val bos2 = ByteArrayOutputStream()

    // A null result throws here, after the full frame is already saved.
    rotatedBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, bos2)

    val bitmapData2 = bos2.toByteArray()


    fos = FileOutputStream(thumbnailFile)
    fos.write(bitmapData2)
    fos.flush()
    fos.close()
    return thumbnailFile
}
