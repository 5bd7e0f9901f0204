/*
 * Shared helpers for the Plans and PDF viewer tests, followed by the Plans tests.
 * openPlansOfNewProject seeds a project with one plan, signs in, makes the project current and
 * opens the Plans tab. startDownload and downloadPlan walk Project Plans to the plan and confirm
 * the download, while rows, clickRow and dialogWith read the screen as a user sees it. Each helper
 * idles after acting, so callers can assert at once or poll with waitUntil. StalledDownload swaps
 * the JVM's default ProxySelector so the plan's GET hangs on a local socket, and restores the old
 * selector on close.
 */
package com.nordara.onstation.ui.plans

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.currentProjectDirForUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.idle
import com.nordara.onstation.seed
import com.nordara.onstation.signIn
import com.nordara.onstation.ui.DownloadDialog
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.ui.pdfviewer.ShadowPdfProcessor
import com.nordara.onstation.ui.pdfviewer.ShadowPdfiumCore
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Area helpers (Plans, PDF viewer): a signed-in user with a fresh project, made current through the app's
// own ProjectsViewModel (the Projects flow is tested elsewhere), and the app's own screens driven as a user.

const val PLAN = "General Plan.pdf"

/**
 * Seeds a fresh project with one plan sheet (Plans/General Plan; [pages] pages, with an outline when more than one),
 * signs in and opens the Plans tab.
 */
fun openPlansOfNewProject(pages: Int = 1): MainActivity {
    // The code is nanoTime's last six digits, for example 1234567891234 % 1000000 = 891234, so
    // separate calls seed projects with different codes and names.
    val code = (System.nanoTime() % 1000000).toInt()
    // More than one page gives the plan an outline; the alignment CL runs due north from 40.0,
    // -75.0.
    seed("--project", "Plans $code", "--code", "$code", "--alignment", "CL=40.0,-75.0;40.002,-75.0",
        "--plan", "Plans/General Plan", "--plan-pages", "$pages")
    val activity = signIn(confirmedUser())
    // Taking the view model from the activity returns the instance that the activity's screens
    // share.
    val projects = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
    // The app fetches projectIndex.csv on start; the project is made current once it is listed there.
    check(waitUntil { projects.getProjectByCode(code) != null }) { "project $code not in the index" }
    // The project can be added only after the index lists it, hence the check above.
    projects.addAndEnableProject(code)
    openTab(activity, R.id.navigation_plans)
    return activity
}

fun openTab(activity: MainActivity, item: Int) {
    // Setting the selected item navigates just as a tap on the tab would.
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
    idle()
}

/** Taps a view as a user does; an OnStationCompoundButton takes taps on its icon only. */
fun View.tap() {
    ((this as? OnStationCompoundButton)?.imageView ?: this).performClick()
    // Idling lets the click's navigation and dialogs settle before the caller looks at the screen.
    idle()
}

/**
 * Null when the nav controller has no current destination.
 */
fun destination(activity: MainActivity) = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

/** The shown dialog whose title or message contains [text]. */
fun dialogWith(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
    dialog.isShowing && listOf(R.id.onstation_dialog_title, R.id.onstation_dialog_message).any {
        // Both title and message are searched, and contains accepts part of a longer text. The
        // outer lastOrNull returns the most recently shown match, or null if none is showing.
        dialog.findViewById<TextView>(it)?.text?.contains(text) == true
    }
}

fun Dialog.click(button: Int) {
    findViewById<View>(button).performClick()
    idle()
}

fun rowViews(activity: MainActivity): List<View> {
    // The list is laid out at 1080 wide and up to 4000 tall so every row of a short list is bound;
    // RecyclerView does not create rows beyond that height.
    val list = activity.findViewById<RecyclerView>(R.id.files_recycler_view)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Labels of the rows in the Plans list (Project Library rows or My Plans names). */
fun rows(activity: MainActivity): List<String> = rowViews(activity).mapNotNull { row ->
    (row.findViewById<TextView>(R.id.recycler_item_text) ?: row.findViewById(R.id.pdf_name))?.text?.toString()
}

fun clickRow(activity: MainActivity, label: String) {
    // first throws if no row has the label. The click goes to the row's pdf_image when it has one,
    // as My Plans rows do, and otherwise to the row itself.
    rowViews(activity).first { row ->
        (row.findViewById<TextView>(R.id.recycler_item_text) ?: row.findViewById(R.id.pdf_name))?.text?.toString() == label
    }.let { row -> (row.findViewById<View>(R.id.pdf_image) ?: row).performClick() }
    idle()
}

/** Project Plans, the Plans folder, the plan, and "Yes" to its download. */
fun startDownload(activity: MainActivity) {
    activity.findViewById<RadioButton>(R.id.project_plans).performClick()
    // The library list loads asynchronously, so the test waits for the Plans folder and reports
    // what it saw if the folder never appears.
    check(waitUntil { rows(activity).contains("Plans") }) { "Project Library not listed: ${rows(activity)}" }
    clickRow(activity, "Plans")
    clickRow(activity, PLAN)
    // The !! throws if the download confirmation was not shown.
    dialogWith("Are you sure you want to download $PLAN")!!.click(R.id.positive_button)
}

/** The plan downloaded through the app's "Yes"; returns at its "view now?" prompt. */
fun downloadPlan(activity: MainActivity): Dialog {
    startDownload(activity)
    var prompt: Dialog? = null
    // The lambda saves the dialog it found in prompt so the dialog can be returned; the larger
    // limit gives the download time to finish.
    check(waitUntil(30) { prompt = dialogWith(activity.getString(R.string.added_to_my_files)); prompt != null }) { "download did not finish" }
    return prompt!!
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfProcessor::class, ShadowPdfiumCore::class], instrumentedPackages = ["com.shockwave.pdfium"])
class PlansFragmentTest {

    /**
     * A new TinyDB is built on each access and reads the app's stored values.
     */
    private val tinyDB get() = TinyDB(RuntimeEnvironment.getApplication())

    @Test
    fun firstVisitShowsTheHintOnceAndTheLastTabIsRestored() {
        val activity = openPlansOfNewProject()
        // On the first visit the hint is shown over My Plans, which starts selected.
        val hint = dialogWith("Select \"Project Plans\"")!!
        assertTrue(activity.findViewById<RadioButton>(R.id.my_plans).isChecked)
        hint.click(R.id.positive_button)

        activity.findViewById<RadioButton>(R.id.project_plans).performClick()
        idle()
        openTab(activity, R.id.navigation_support)
        // Leaving the tab and coming back must keep Project Plans selected and must not show the
        // hint again.
        openTab(activity, R.id.navigation_plans)
        assertTrue(activity.findViewById<RadioButton>(R.id.project_plans).isChecked)
        assertNull(dialogWith("Select \"Project Plans\""))
    }

    @Test
    fun projectPlansListsTheLibraryAndBrowsesItsFolders() {
        val activity = openPlansOfNewProject()
        activity.findViewById<RadioButton>(R.id.project_plans).performClick()
        assertTrue(waitUntil { rows(activity) == listOf("Plans") })

        clickRow(activity, "Plans")
        // Inside a folder, a Back row comes before the folder's files.
        assertEquals(listOf("Back", PLAN), rows(activity))
        clickRow(activity, "Back")
        assertEquals(listOf("Plans"), rows(activity))

        activity.findViewById<View>(R.id.project_library_info).performClick()
        idle()
        assertTrue(dialogWith("Project Library is controlled by the project manager") != null)
    }

    @Test
    fun deletingAPlanRemovesItsFilesPageImagesBookmarksAndRow() {
        val activity = openPlansOfNewProject()
        downloadPlan(activity).click(R.id.positive_button)
        val pageImage = File(activity.filesDir, "General Plan_PAGE_0.jpg")
        // Bookmarking a page writes its page image, which the deletion must remove later.
        activity.findViewById<View>(R.id.bookmark).tap()
        assertTrue(waitUntil { pageImage.exists() })
        activity.findViewById<View>(R.id.back).tap()
        assertTrue(waitUntil { rows(activity) == listOf(PLAN) })

        // Delete mode gives each row its own delete button.
        activity.findViewById<View>(R.id.delete).tap()
        rowViews(activity).single().findViewById<View>(R.id.delete_button).performClick()
        idle()
        dialogWith("Are you sure you want to delete $PLAN?")!!.click(R.id.positive_button)

        assertEquals(emptyList<String>(), rows(activity))
        assertFalse(File(currentProjectDirForUser(), PLAN).exists())
        assertFalse(File(currentProjectDirForUser(), "General Plan.jpg").exists())
        assertFalse(pageImage.exists())
        assertEquals(emptyList<String>(), tinyDB.getListString(PLAN))
        // The segmented control stays visible after the last plan is gone.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.segmented_control_plans).visibility)
    }

    @Test
    fun cancelInTheDownloadDialogStopsThePlansTransferAndRemovesItsFile() {
        val activity = openPlansOfNewProject()
        val file = File(currentProjectDirForUser(), PLAN)
        // use closes the stall even when an assertion fails, which restores the proxy selector for
        // later tests.
        StalledDownload().use { network ->
            startDownload(activity)
            var dialog: Dialog? = null
            // The file appears once the stalled response's headers arrive, so the cancel below
            // comes mid-transfer.
            assertTrue(waitUntil { dialog = ShadowDialog.getShownDialogs().lastOrNull { it is DownloadDialog && it.isShowing }; dialog != null && file.exists() })
            dialog!!.findViewById<View>(R.id.cancel).performClick()
            idle()
            assertFalse(dialog!!.isShowing)
            assertFalse(file.exists())
            // The stalled connection drops: a cancelled transfer ends as CANCELED (else it would fail).
            network.close()
            // A TransferUtility built on the same context lists the transfers the app recorded.
            val transfers = TransferUtility.builder().context(activity).s3Client(AmazonS3Client(BasicAWSCredentials("", ""))).build()
            // single throws unless exactly one download's key ends with the plan's name.
            assertTrue(waitUntil { transfers.getTransfersWithType(TransferType.DOWNLOAD).single { it.key.endsWith(PLAN) }.state == TransferState.CANCELED })
        }
        // A cancelled download must not end in the added-to-My-Files prompt.
        assertNull(dialogWith(activity.getString(R.string.added_to_my_files)))
    }
}

/**
 * The host's slow network for a plan's download: the plan's GET gets its headers and then no byte until
 * [close], which drops the connection. Other requests go to the stand-ins as before.
 */
private class StalledDownload : Closeable {
    /**
     * Port 0 takes any free port; the server listens only on loopback with a backlog of 1, since
     * one connection is expected.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * Written by the accept thread and read by close on the test thread, hence volatile.
     */
    @Volatile private var connection: Socket? = null
    /**
     * The selector that was in place before is kept so close can restore it.
     */
    private val previous = ProxySelector.getDefault()

    init {
        // A daemon thread does not keep the JVM alive if no connection ever arrives.
        thread(isDaemon = true) {
            // runCatching absorbs the exception raised when close shuts the socket under a blocked
            // accept or read.
            runCatching {
                val socket = server.accept().also { connection = it }
                val request = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // Reads request lines until the blank line that ends the headers; the body is
                // never read.
                while (request.readLine().isNotEmpty()) { }
                // The response promises 100000 bytes and then sends none, so the client holds its
                // headers and waits on the body.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\nContent-Length: 100000\r\n\r\n".toByteArray())
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            // Only requests to port 9403 whose path ends in .pdf go through the local server as an
            // HTTP proxy; every other request connects directly.
            override fun select(uri: URI) =
                listOf(if (uri.port == 9403 && uri.path.endsWith(".pdf")) Proxy(Proxy.Type.HTTP, server.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
    }

    override fun close() {
        // The old selector is restored first, so requests made while the sockets close connect
        // directly.
        ProxySelector.setDefault(previous)
        // SO_LINGER with a timeout of 0 makes close reset the connection, so the client sees it
        // drop at once.
        connection?.takeUnless { it.isClosed }?.run { setSoLinger(true, 0); close() }
        // Closing the server also ends an accept that is still waiting.
        server.close()
    }
}

/** In a class (and so a JVM) of its own: the viewer it ends in keeps drawing after the test is over. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfProcessor::class, ShadowPdfiumCore::class], instrumentedPackages = ["com.shockwave.pdfium"])
class PlanDownloadTest {

    private val tinyDB get() = TinyDB(RuntimeEnvironment.getApplication())

    @Test
    fun downloadingAPlanAddsItToMyPlansAndOffersToOpenIt() {
        val activity = openPlansOfNewProject()
        val prompt = downloadPlan(activity)
        // The plan's file must already hold data when the view-now prompt appears.
        assertTrue(File(currentProjectDirForUser(), PLAN).length() > 0)
        // The plan's thumbnail image may be written after the prompt, so the test polls for it.
        assertTrue(waitUntil { File(currentProjectDirForUser(), "General Plan.jpg").length() > 0 })

        prompt.click(R.id.positive_button)
        assertEquals(R.id.fragment_pdf_viewer, destination(activity))
        assertEquals(PLAN, activity.findViewById<TextView>(R.id.pdf_name).text.toString())
        // Recent plans are stored under RECENTLY_ACCESSED joined to the current project's name as
        // TinyDB holds it, and opening the plan must put it there.
        assertEquals(listOf(PLAN), tinyDB.getListString(PlansFragment.RECENTLY_ACCESSED + tinyDB.getString(activity.getString(R.string.current_project_name))))
    }
}
