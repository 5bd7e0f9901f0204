/*
 * This listener handles the photo editor's save result. On success it stamps the saved file with a
 * date-time, the entered text and optionally the station finder reading. It overlays the map
 * thumbnail when one exists and rewrites the file as PNG. It then either opens a share chooser or
 * flags the chat view model and pops back. Any exception in that processing is routed to
 * onFailure, which dismisses the saving dialog and shows an error toast. Both paths reset
 * makingImage so the map listener can schedule another snapshot.
 */
package com.nordara.onstation.ui.map

import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.R
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.utils.DrawableUtil
import ja.burhanrashid52.photoeditor.PhotoEditor
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileOutputStream

/**
 * Text size and offsets are read from the Ref holders when onSuccess runs, so later changes to them
 * are used; action 0 shares, 1 returns to chat.
 */
internal class PhotoEditorSaveListener(private val fragment: PhotoEditorFragment, private val textSize: Ref.IntRef, private val horizontalOffset1: Ref.IntRef, private val verticalOffset2: Ref.IntRef, private val includeStationFinderReading: Boolean, private val action: Int, private val fileToSaveAs: File) : PhotoEditor.OnSaveListener {
    override fun onSuccess(filePathOfImageToModify: String) {
        println("@@@ on success ")
        (fragment.view!!.findViewById(R.id.enter_text) as EditText).apply {
            fragment.currentEnteredText = text.toString()
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            // The stamp text is the current time formatted by Helper.parseDateTimeForImage, then a
            // space, then the entered text just copied from the field.
            val bd = DrawableUtil.addInfoToImage(File(filePathOfImageToModify),
                fragment.currentStationFinderReadingForImage,
                textSize.element,
                horizontalOffset1.element,
                0,
                verticalOffset2.element,
                includeStationFinderReading,
                Helper.parseDateTimeForImage(System.currentTimeMillis()) + " " + fragment.currentEnteredText
            )

            // bitmapCenter is set by the map draw listener; with no map it is null and the image
            // is saved without the map snapshot.
            val bdsuper = fragment.bitmapCenter?.let { DrawableUtil.superimposeBitmap(bd.bitmap, it) } ?: bd
            // The stream is opened with append set to false, so the stamped PNG replaces the
            // editor's output at the same path.
            fileOutputStream = File(filePathOfImageToModify).let {
                FileOutputStream(it, false)
            }
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bdsuper.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
        } catch (e: Exception) {
            println("@@@ Exception $e")
            // Reported as a failure; nothing is shared or returned.
            onFailure(e)
            return
        } finally {
            // the stream is only opened once the image has been processed
            fileOutputStream?.flush()
            fileOutputStream?.close()
            // This runs on every path, including after the catch's return, so on failure the
            // dialog dismissal is posted twice.
            fragment.activity?.runOnUiThread { fragment.savingImageDialog?.dismiss() }
        }

        println(" @@@action \n$action")
        when (action) {
            PhotoEditorFragment.SAVE -> {
                log { "image saved to $filePathOfImageToModify" }
                // The shared URI is built from fileToSaveAs, not from the path just rewritten,
                // through the FileProvider authority formed from the package name plus
                // ".fileprovider".
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.ctx, App.ctx.packageName + ".fileprovider", fileToSaveAs)
                )
                fragment.activity?.runOnUiThread {

                }

                fragment.apply {
                    hideAllViews()
                    // The chooser's result comes back to the fragment under SHARE_IMAGE_CODE.
                    startActivityForResult(Intent.createChooser(intent, "Share with..."), PhotoEditorFragment.SHARE_IMAGE_CODE)
                }
            }
            PhotoEditorFragment.SEND -> {
                log { "@@@image saved to $filePathOfImageToModify" }
                fragment.hideAllViews()
                println("@@@ after hideallviews ")

                fragment.activity?.let {
                    // The view model is scoped to the activity, so any fragment in that activity
                    // that requests ChatViewModel sees this flag after the back-stack pop.
                    ViewModelProvider(it).get(ChatViewModel::class.java).usePhotoJustTaken = true
                    fragment.findNavController().popBackStack()
                }
            }
        }
        // This is reached only after successful processing; an action matching neither constant
        // still clears the flag.
        fragment.makingImage = false
    }

    override fun onFailure(exception: Exception) {
        println("@@@ on failure $exception")
        fragment.activity?.runOnUiThread { fragment.savingImageDialog?.dismiss() }
        // Action values other than the two constants show no toast, but the flag is still reset.
        when (action) {
            PhotoEditorFragment.SAVE -> {
                toastError("Unable to save image")
            }
            PhotoEditorFragment.SEND -> {
                toastError("Unable to send image")
            }
        }
        e { exception }
        fragment.makingImage = false
    }
}
