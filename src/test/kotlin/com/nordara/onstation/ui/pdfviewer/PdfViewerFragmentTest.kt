package com.nordara.onstation.ui.pdfviewer

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.idle
import com.nordara.onstation.ui.plans.PLAN
import com.nordara.onstation.ui.plans.click
import com.nordara.onstation.ui.plans.downloadPlan
import com.nordara.onstation.ui.plans.openPlansOfNewProject
import com.nordara.onstation.ui.plans.tap
import org.robolectric.annotation.Config
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfProcessor::class, ShadowPdfiumCore::class], instrumentedPackages = ["com.shockwave.pdfium"])
class PdfViewerFragmentTest {

    private fun openPlanInViewer(): MainActivity {
        val activity = openPlansOfNewProject()
        downloadPlan(activity).click(R.id.positive_button)
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun drawerRows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.left_drawer_recyclerview)
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun anOpenedPlanShowsItsPageCounters() {
        val activity = openPlanInViewer()
        assertEquals(PLAN, activity.text(R.id.pdf_name))
        assertEquals("Page 1", activity.text(R.id.pdf_pages_current))
        assertEquals("Page 1", activity.text(R.id.pdf_pages_max))
        assertEquals(1, activity.findViewById<SeekBar>(R.id.pdf_seekbar).max)
        assertTrue(waitUntil { activity.text(R.id.page_count) == "1 of 1" })
    }

    @Test
    fun aPlanWithoutContentsSaysSo() {
        val activity = openPlanInViewer()
        activity.findViewById<View>(R.id.go_to_t_of_c).tap()
        assertEquals("There is no table of contents for this document", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBookmarkedPageIsListedUntilItIsRemoved() {
        val activity = openPlanInViewer()
        val tinyDB = TinyDB(RuntimeEnvironment.getApplication())
        activity.findViewById<View>(R.id.bookmark).performClick()
        idle()
        assertEquals(listOf("0"), tinyDB.getListString(PLAN))

        activity.findViewById<View>(R.id.go_to_bookmarks).tap()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertTrue(drawer.isDrawerOpen(activity.findViewById<View>(R.id.left_drawer_root)))
        assertTrue(waitUntil { drawerRows(activity).mapNotNull { it.findViewById<TextView>(R.id.page_number)?.text?.toString() } == listOf("1") })
        activity.findViewById<View>(R.id.bookmarks_header_close_drawer).tap()

        activity.findViewById<View>(R.id.bookmark).performClick()
        idle()
        assertEquals(emptyList<String>(), tinyDB.getListString(PLAN))
        assertTrue(drawerRows(activity).none { it.findViewById<View>(R.id.page_number) != null })
    }
}
