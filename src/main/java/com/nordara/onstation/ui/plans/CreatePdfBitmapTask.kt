/*
 * Makes a JPG preview of a project PDF's first page on the fragment's default dispatcher and
 * stores it through the fragment's storage. Only after that finishes does it refresh the My Plans
 * and recent lists.
 */
package com.nordara.onstation.ui.plans

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.nordara.onstation.currentProjectDirForUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.io.File

class CreatePdfBitmapTask(private val fragment: PlansFragment, private val fileName: String) {

    // Renders the first page of the PDF into a JPG image next to it
    suspend fun run(scope: CoroutineScope) {
        val deferred = scope.async(fragment.defaultDispatcher) {
            // Only the text before the first dot is kept, so "site.plan.pdf" becomes "site.jpg".
            val name =
                "${currentProjectDirForUser()}/${fileName.split(".")[0]}.jpg"
            val fileDescriptor = ParcelFileDescriptor.open(
                File(currentProjectDirForUser(), fileName),
                ParcelFileDescriptor.MODE_READ_ONLY)

            val renderer = PdfRenderer(fileDescriptor)
            val currentPage = renderer.openPage(0)
            val bmp = Bitmap.createBitmap(currentPage.width,
                currentPage.height,
                Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // The white fill comes first so that parts the page leaves undrawn don't stay
            // transparent.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bmp, 0F, 0F, null)

            currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            // The page is closed before the renderer, which refuses to close while a page is open.
            currentPage.close()
            renderer.close()

            // Any image already at that name is removed before the new one is written.
            if (fragment.storage.isFileExist(name)) {
                fragment.storage.deleteFile(name)
            }

            fragment.storage.createFile(name, bmp)
        }
        deferred.await()
        // Lists refresh only after the image exists, only on My Plans and only while its view is shown.
        if (fragment.onMyPlans && fragment.view != null) {
            fragment.resetMyPlansAdapter()
            fragment.resetRecentsAdapter()
        }
    }
}
