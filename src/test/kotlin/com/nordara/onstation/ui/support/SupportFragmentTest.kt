/*
 * Tests the Support tab of a signed-in user. Its three lists are checked first: each row opens a
 * page in the in-app web view or an info dialog, and the Instagram row falls back to the web view.
 * The tests also cover the rate-and-review intent and the licence info screen reached from the
 * info icon. The row helpers lay out each RecyclerView so its rows exist as child views that can
 * be read and clicked.
 */
package com.nordara.onstation.ui.support

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.idle
import com.nordara.onstation.signIn
import com.nordara.onstation.ui.plans.destination
import com.nordara.onstation.ui.plans.dialogWith
import com.nordara.onstation.ui.plans.openTab
import com.nordara.onstation.ui.plans.tap
import com.nordara.onstation.waitUntil
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportFragmentTest {

    private fun openSupport(): MainActivity {
        val activity = signIn(confirmedUser())
        openTab(activity, R.id.navigation_support)
        return activity
    }

    /**
     * The list is measured at exactly 1080 px wide and at most 4000 px high, then laid out in that
     * box, so its rows are bound as children. A RecyclerView creates rows only for the space it
     * has, so rows past 4000 px would not be returned.
     */
    private fun rows(activity: MainActivity, list: Int): List<View> {
        val view = activity.findViewById<RecyclerView>(list)
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, 4000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * first throws NoSuchElementException when no laid-out row carries the text.
     */
    private fun row(activity: MainActivity, list: Int, text: String) =
        rows(activity, list).first { it.findViewById<TextView>(R.id.support_item_text).text.toString() == text }

    private fun labels(activity: MainActivity, list: Int) =
        rows(activity, list).map { it.findViewById<TextView>(R.id.support_item_text).text.toString() }

    @Test
    fun supportListsOpenTheirPagesInTheWebView() {
        val activity = openSupport()
        // Each list's first row is left out of the label check; in the learn-more list that row
        // opens an info dialog instead of a page, as the click below shows.
        assertEquals(listOf("Explainer Videos", "PDF Guides", "Blog Posts"), labels(activity, R.id.learn_more_recyclerview).drop(1))
        assertEquals(listOf("Contact Us", "Report A Bug", "Request A Feature"), labels(activity, R.id.get_support_recyclerview).drop(1))
        assertEquals(listOf("Instagram", "Facebook", "LinkedIn"), labels(activity, R.id.community_recyclerview).drop(1))

        rows(activity, R.id.learn_more_recyclerview)[0].performClick()
        idle()
        assertTrue(dialogWith(activity.getString(R.string.learn_more_info_dialog)) != null)

        row(activity, R.id.get_support_recyclerview, "Report A Bug").performClick()
        idle()
        assertEquals(R.id.fragment_webview, destination(activity))
        val page = activity.findViewById<WebView>(R.id.webview)
        // The expected URL is built from SupportFragment's public constants: the base followed by
        // the report-a-bug extension.
        assertEquals(SupportFragment.BASE_URL + SupportFragment.EXTENSION_REPORT_A_BUG, shadowOf(page).lastLoadedUrl)
        // Back on the web view must return to Support before the page-committed callback fires,
        // which is the late case the next line replays.
        activity.findViewById<View>(R.id.back).tap()
        assertEquals(R.id.fragment_support, destination(activity))
        // The page shows only after the user has left it.
        shadowOf(page).webViewClient.onPageCommitVisible(page, shadowOf(page).lastLoadedUrl)

        // No Instagram app on this device (a device refuses an intent nothing resolves): the page opens in the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        row(activity, R.id.community_recyclerview, "Instagram").performClick()
        idle()
        // The web view is looked up again because page belongs to the web view screen that was
        // left earlier.
        assertEquals(SupportFragment.URL_INSTAGRAM, shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun rateAndReviewOpensTheStoreListing() {
        val activity = openSupport()
        activity.findViewById<View>(R.id.rateandreview).performClick()
        idle()
        // nextStartedActivity takes the next intent the activity started off Robolectric's queue;
        // if nothing was started it is null, and the test errors on the next line.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The store link names the app's package id, so a change of application id changes this
        // expectation.
        assertEquals("market://details?id=com.nordara.onstation", intent.dataString)
    }

    @Test
    fun licenceInfoLeftBeforeItsChatHasAnswered() {
        val activity = openSupport()
        // The nav host's child fragment manager holds the destinations. executePendingTransactions
        // runs each navigation at once without idling the main looper, so no queued history answer
        // can run between opening and leaving the licence screen.
        val screens = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        // The history is marked as loading first; the wait on isLoading below shows that its
        // answer came only after the licence screen was gone.
        MessageHistory.setLoading(true)
        // Opened and left at once, with no turn of the main loop between: the history has not answered yet.
        activity.findViewById<View>(R.id.info_icon).performClick()
        screens.executePendingTransactions()
        assertEquals(R.id.fragment_license, destination(activity))
        activity.onBackPressed()
        screens.executePendingTransactions()
        assertTrue(waitUntil { !MessageHistory.isLoading() })
        idle()
        // The info icon still showing means the late answer did not move the app off Support.
        assertTrue(activity.findViewById<View>(R.id.info_icon).isShown)
    }

    @Test
    fun infoIconOpensTheLicenceInfo() {
        val activity = openSupport()
        activity.findViewById<View>(R.id.info_icon).performClick()
        idle()
        assertEquals(R.id.fragment_license, destination(activity))
        // Once the explainer chat's history has answered, its Back returns to Support, where
        // MainActivity's navigation 400 ms later leaves the app running.
        assertTrue(waitUntil { activity.findViewById<RecyclerView>(R.id.user_license_recyclerview).adapter != null })
        activity.findViewById<View>(R.id.back).tap()
        idle()
        assertEquals(R.id.fragment_support, destination(activity))
        assertTrue(activity.findViewById<View>(R.id.info_icon).isShown)
    }
}
