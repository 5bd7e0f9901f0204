/*
 * Two Robolectric shadows stand in for the platform's PdfProcessor and for PdfiumCore. Both parse
 * the PDF with PdfBox-Android through load() and paint pages with draw(), which scales a page's
 * crop box to a target rectangle. ShadowPdfProcessor holds one document per instance, from create
 * until ensurePdfDestroyed. ShadowPdfiumCore maps each PdfDocument handle to its PdfBox document
 * in one map shared by all instances, from newDocument until closeDocument. Calls for a handle
 * that is not in the map throw, except rendering.
 */
package com.nordara.onstation.ui.pdfviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.io.FileInputStream
import java.util.Collections
import java.util.WeakHashMap

// The host's part that Robolectric does not play for PDFs: a device's native PDF engines (the platform's
// PdfRenderer backend and the pdfium library behind PDFView) cannot load on the JVM. These shadows read and
// draw the same file with PdfBox-Android (plain Java, the app's own dependency); the app's code is unchanged.

private fun load(fd: ParcelFileDescriptor): PDDocument {
    // The PdfBox resources are set up on every load, so neither shadow relies on the other having
    // loaded first.
    PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
    val input = FileInputStream(fd.fileDescriptor)
    // The descriptor's file offset may have been moved by an earlier read, so it is reset to 0
    // before the whole file is read.
    input.channel.position(0)
    // The document is parsed from an in-memory copy, so it does not depend on the descriptor
    // staying open.
    return PDDocument.load(input.readBytes())
}

/** Draws the page scaled to [width] x [height] at ([x], [y]); PdfBox fills the page with [background] first. */
private fun PDDocument.draw(page: Int, bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int, background: Int) {
    // The scale factors are target size over crop-box size; for example, a 612 pt wide page drawn
    // 1224 px wide gets a factor of 2.0.
    val box = getPage(page).cropBox
    val canvas = Canvas(bitmap)
    // Translating first puts the page's origin at (x, y) in the bitmap.
    canvas.translate(x.toFloat(), y.toFloat())
    PDFRenderer(this).renderPageToGraphics(page, Paint().apply { color = background }, canvas, width / box.width, height / box.height)
}

/** The platform PdfRenderer's engine (android.graphics.pdf.PdfProcessor). */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    /**
     * Null until create and again after ensurePdfDestroyed; the getters throw outside that span.
     */
    private var document: PDDocument? = null

    /**
     * The empty implementation replaces the real constructor's body, so none of it runs on the
     * JVM.
     */
    @Implementation fun __constructor__() {}
    @Implementation fun create(input: ParcelFileDescriptor, params: LoadParams?) { document = load(input) }
    @Implementation fun getNumPages(): Int = document!!.numberOfPages
    /**
     * Page sizes are the crop box in points, truncated to whole numbers.
     */
    @Implementation fun getPageWidth(page: Int): Int = document!!.getPage(page).cropBox.width.toInt()
    @Implementation fun getPageHeight(page: Int): Int = document!!.getPage(page).cropBox.height.toInt()
    /**
     * Pages are read from the loaded document when needed, so retaining and releasing them does
     * nothing.
     */
    @Implementation fun retainPage(page: Int) {}
    @Implementation fun releasePage(page: Int) {}
    /**
     * Clip, transform and render params are not applied: the page always fills the whole bitmap
     * from its top-left corner.
     */
    @Implementation fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) =
        document!!.draw(page, bitmap, 0, 0, bitmap.width, bitmap.height, Color.TRANSPARENT) // the caller fills the bitmap
    /**
     * This can be called twice, because a null document is skipped.
     */
    @Implementation fun ensurePdfDestroyed() { document?.close(); document = null }
}

/** pdfium, the engine of the PDFView library. */
@Implements(PdfiumCore::class)
class ShadowPdfiumCore {
    companion object {
        /**
         * Weak keys let a PdfDocument the app drops without closing be collected along with its
         * entry; the map is synchronized because callers may run on more than one thread.
         */
        private val documents: MutableMap<PdfDocument, PDDocument> = Collections.synchronizedMap(WeakHashMap())
    }

    /**
     * This throws for a handle that was never opened or has already been closed.
     */
    private fun doc(document: PdfDocument) = documents[document]!!

    @Implementation fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument {
        // A real PdfDocument is built by reflection and given the descriptor, so code that reads
        // its parcelFileDescriptor field finds one.
        val document = ReflectionHelpers.callConstructor(PdfDocument::class.java)
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd)
        documents[document] = load(fd)
        return document
    }
    @Implementation fun getPageCount(document: PdfDocument): Int = doc(document).numberOfPages
    /**
     * The page index itself serves as the page handle.
     */
    @Implementation fun openPage(document: PdfDocument, page: Int): Long = page.toLong()
    @Implementation fun getPageSize(document: PdfDocument, page: Int): Size =
        doc(document).getPage(page).cropBox.let { Size(it.width.toInt(), it.height.toInt()) }
    @Implementation fun renderPageBitmap(document: PdfDocument, bitmap: Bitmap, page: Int, startX: Int, startY: Int,
                                         sizeX: Int, sizeY: Int, annotations: Boolean) =
        synchronized(documents) { documents[document]?.draw(page, bitmap, startX, startY, sizeX, sizeY, Color.WHITE) }
    /**
     * Metadata, bookmarks and links always come back empty, whatever the file holds.
     */
    @Implementation fun getDocumentMeta(document: PdfDocument) = PdfDocument.Meta()
    @Implementation fun getTableOfContents(document: PdfDocument) = ArrayList<PdfDocument.Bookmark>()
    @Implementation fun getPageLinks(document: PdfDocument, page: Int) = ArrayList<PdfDocument.Link>()
    /**
     * Coordinates are returned unchanged, as a copy.
     */
    @Implementation fun mapRectToDevice(document: PdfDocument, page: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int,
                                        rotate: Int, coords: RectF) = RectF(coords)
    // pdfium runs one call at a time, and a page asked for after the document is closed is not drawn.
    @Implementation fun closeDocument(document: PdfDocument) { synchronized(documents) { documents.remove(document)?.close() } }
}
