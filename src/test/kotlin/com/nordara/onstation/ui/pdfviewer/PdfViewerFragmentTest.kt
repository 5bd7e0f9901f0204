/*
 * Drives the PDF viewer the way a user does. Plans are opened from My Plans, from Recent and
 * straight after a download, and the tests check the page counter, the bookmark and contents
 * drawers, and the pixels actually on screen. PdfHost's shadows do the PDF drawing, and native
 * graphics give view.draw real pixels to count. ink counts near-black pixels in thumbnails, while
 * sheetOnScreen looks for rows of mostly white paper that carry some darker drawing. The drawer
 * and recent lists are measured and laid out by hand before their children are read, so their rows
 * exist when the test asks for them.
 */
package com.nordara.onstation.ui.pdfviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.idle
import com.nordara.onstation.ui.plans.PLAN
import com.nordara.onstation.ui.plans.click
import com.nordara.onstation.ui.plans.clickRow
import com.nordara.onstation.ui.plans.destination
import com.nordara.onstation.ui.plans.downloadPlan
import com.nordara.onstation.ui.plans.openPlansOfNewProject
import com.nordara.onstation.ui.plans.rowViews
import com.nordara.onstation.ui.plans.tap
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Plans opened in the viewer as a user does; the screen is drawn (native graphics) on a common phone width. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfProcessor::class, ShadowPdfiumCore::class], instrumentedPackages = ["com.shockwave.pdfium"],
    qualifiers = "w411dp-h891dp")
/**
 * Listing com.shockwave.pdfium under instrumentedPackages lets Robolectric put ShadowPdfiumCore in
 * place of that library's PdfiumCore.
 */
class PdfViewerFragmentTest {

    /**
     * The view's text as a String, for direct comparison with expected labels.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Near-black pixels: a sheet's lines and text (the viewer's grey, the placeholder thumbnail and paper are lighter). */
    private fun ink(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Each channel must be below 0x30 (48 of 255): 0x202020 counts as ink, and a mid grey such
        // as 0x808080 does not.
        return pixels.count { Color.red(it) < 0x30 && Color.green(it) < 0x30 && Color.blue(it) < 0x30 }
    }

    /**
     * Returns 0 when the row, the image view or a bitmap drawable is missing, so waitUntil can
     * poll before the thumbnail exists.
     */
    private fun thumbnailInk(row: View?, image: Int) =
        (row?.findViewById<ImageView>(image)?.drawable as? BitmapDrawable)?.bitmap?.let { ink(it) } ?: 0

    /** A screenshot of the PDF view shows the sheet: paper across the view's width, and the plan drawn on it. */
    private fun sheetOnScreen(activity: MainActivity): Boolean {
        val view = activity.findViewById<PDFView>(R.id.pdf_view)
        // The screenshot takes the PDF view's own laid-out size.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val row = IntArray(shot.width)
        // Each row is copied out because the same buffer is reused for every row.
        val paper = (0 until shot.height).map { y -> shot.getPixels(row, 0, shot.width, 0, y, shot.width, 1); row.copyOf() }
            .filter { pixels -> pixels.count { it == Color.WHITE } > shot.width * 0.8 }
        // There must be more paper rows than half the view's width, and those rows must hold over
        // 200 pixels with red below 0xC0, which is the plan's drawing.
        return paper.size > shot.width / 2 && paper.sumOf { pixels -> pixels.count { Color.red(it) < 0xC0 } } > 200
    }

    private fun assertOnFirstOfTwoPagesDrawn(activity: MainActivity) {
        assertEquals(R.id.fragment_pdf_viewer, destination(activity))
        // The counter reads "1 of 2" only once the viewer has the document's page count.
        assertTrue(waitUntil { activity.text(R.id.page_count) == "1 of 2" })
        assertEquals("Page 1", activity.text(R.id.pdf_pages_current))
        assertEquals("Page 2", activity.text(R.id.pdf_pages_max))
        // Drawing can lag behind the counter, so the test polls for the sheet.
        assertTrue(waitUntil { sheetOnScreen(activity) })
    }

    /** A fresh project's plan downloaded and opened with the app's "view now?" Yes. */
    private fun openPlanInViewer(pages: Int): MainActivity {
        val activity = openPlansOfNewProject(pages)
        // Yes on the view-now prompt opens the viewer straight away.
        downloadPlan(activity).click(R.id.positive_button)
        assertTrue(waitUntil { activity.text(R.id.page_count) == "1 of $pages" })
        return activity
    }

    private fun drawerRows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.left_drawer_recyclerview)
        // The list is laid out at 600 px wide and up to 2000 tall so that its rows are bound and
        // can be read, with the drawer open or not.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun drawerTexts(activity: MainActivity, id: Int) =
        drawerRows(activity).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun aStoredPlanOpensFromMyPlansWithItsFirstPageDrawn() {
        val activity = openPlansOfNewProject(pages = 2)
        // No on the view-now prompt leaves the plan in My Plans without opening it.
        downloadPlan(activity).click(R.id.negative_button)
        activity.findViewById<RadioButton>(R.id.my_plans).performClick()
        // The single row's thumbnail must have ink, which shows it was rendered from the PDF,
        // before the row is opened.
        assertTrue(waitUntil { thumbnailInk(rowViews(activity).singleOrNull(), R.id.pdf_image) > 0 })

        clickRow(activity, PLAN)
        assertOnFirstOfTwoPagesDrawn(activity)
    }

    @Test
    fun aPlanOpenedBeforeOpensFromRecentWithItsFirstPageDrawn() {
        val activity = openPlanInViewer(pages = 2)
        // Back leaves the viewer for the Plans screen, where the recent list shows this plan.
        activity.findViewById<View>(R.id.back).tap()

        val recents = activity.findViewById<RecyclerView>(R.id.recents_recycler_view)
        // Each call measures and lays out the list again, so a row bound after the last call is
        // seen.
        fun recent(): View? = recents.run {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1080, 400)
            getChildAt(0)
        }
        assertTrue(waitUntil { thumbnailInk(recent(), R.id.recents_image) > 0 })
        // The recent row is tagged with the plan's file name.
        assertEquals(PLAN, recent()!!.tag)
        recent()!!.performClick()
        idle()
        assertOnFirstOfTwoPagesDrawn(activity)
    }

    @Test
    fun aBookmarkedPageIsListedUntilItIsRemoved() {
        val activity = openPlanInViewer(pages = 1)
        // TinyDB stores a plan's bookmarks under its file name, as a list of strings.
        val tinyDB = TinyDB(RuntimeEnvironment.getApplication())
        // The bookmarked page's image is named after the plan and the page's zero-based index.
        val pageImage = File(activity.filesDir, "General Plan_PAGE_0.jpg")
        activity.findViewById<View>(R.id.bookmark).tap()
        // Bookmarks are stored as zero-based page indexes, so the first page is "0".
        assertEquals(listOf("0"), tinyDB.getListString(PLAN))
        assertTrue(waitUntil { pageImage.exists() })

        activity.findViewById<View>(R.id.go_to_bookmarks).tap()
        // The drawer shows the same page one-based, as "1".
        assertEquals(listOf("1"), drawerTexts(activity, R.id.page_number))
        activity.findViewById<View>(R.id.bookmarks_header_close_drawer).tap()

        // A second tap on the same page removes the bookmark.
        activity.findViewById<View>(R.id.bookmark).tap()
        assertEquals(emptyList<String>(), tinyDB.getListString(PLAN))
        // The page's image is deleted along with its bookmark.
        assertFalse(pageImage.exists())
        assertEquals(emptyList<String>(), drawerTexts(activity, R.id.page_number))
    }

    @Test
    fun contentsListThePlansOutlineAndGoToAnEntrysPage() {
        val activity = openPlanInViewer(pages = 2)
        activity.findViewById<View>(R.id.go_to_t_of_c).tap()
        // Each outline entry names the plan and a one-based page.
        assertEquals(listOf("General Plan, page 1", "General Plan, page 2"), drawerTexts(activity, R.id.outline_title))

        // The second entry must move the viewer to page 2.
        drawerRows(activity)[1].performClick()
        assertTrue(waitUntil { activity.text(R.id.page_count) == "2 of 2" })
        assertEquals("Page 2", activity.text(R.id.pdf_pages_current))
    }

    @Test
    fun aPlanWithoutAnOutlineSaysItHasNoContents() {
        val activity = openPlanInViewer(pages = 1)
        activity.findViewById<View>(R.id.go_to_t_of_c).tap()
        // With one page the plan has no outline, and the viewer reports that in a toast.
        assertEquals("There is no table of contents for this document", ShadowToast.getTextOfLatestToast())
    }
}
