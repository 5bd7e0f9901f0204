/*
 * Drives the projects tab of a signed-in main activity under Robolectric the way a user does: it
 * taps views, fills the code dialog and swipes rows. It then checks the navigation destination,
 * stored TinyDB values, files under the app's files directory and rows in the DynamoDB tables.
 * Each test seeds its own project with a fresh code and signs in through signedIn, so
 * closeActivity can pause and stop that activity afterwards. The helpers build on one another:
 * enterProjectCode opens the code dialog, and addProject and downloadOnTrial carry on from it
 * through the download prompt. Dialogs are found through ShadowDialog.getLatestDialog, so each
 * step waits for its own dialog before tapping it.
 */
package com.nordara.onstation.ui.home

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.firebase.messaging.FirebaseMessaging
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.idle
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.seed
import com.nordara.onstation.service.playServicesOffline
import com.nordara.onstation.service.tokenRequestsRefused
import com.nordara.onstation.ui.plans.openTab
import com.nordara.onstation.signIn
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.waitUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProjectsFragmentTest {

    /**
     * A getter, so each use reads the application of the test that is running rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The activity a test signed in with, paused and stopped after the test (see [closeActivity]). */
    private var activity: MainActivity? = null

    /**
     * The default argument calls confirmedUser anew on each call made without an email, and the
     * activity is stored for teardown.
     */
    private fun signedIn(email: String = confirmedUser()) = signIn(email).also { activity = it }

    /**
     * LocalBroadcastManager is one per JVM: a fragment left resumed by one test would still get the
     * next test's broadcasts. Pausing and stopping the activity unregisters them, as leaving the app does.
     * Play services, which the token tests take offline, are reachable again for the next test.
     */
    @After
    fun closeActivity() {
        // Reset before the early return, so a test that took Play services offline without signing
        // in still leaves them reachable.
        playServicesOffline = false
        val done = activity ?: return
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // runCatching swallows an exception from pausing or stopping, so teardown does not fail a
        // test whose assertions already passed.
        runCatching { instrumentation.callActivityOnPause(done); instrumentation.callActivityOnStop(done) }
    }

    /** A fresh 5-digit project code and its project in the stand-ins (DynamoDB record, projectIndex.csv, files). */
    private fun seededProject(licensed: String = "N", vararg more: String, prefix: String = "Home Test"): Pair<Int, String> {
        // For a non-negative clock, nanoTime % 90000 lies in 0..89999, so the code lies in
        // 10000..99999 and has five digits; for example 123456789 % 90000 = 66789, giving code
        // 76789.
        val code = (10000 + System.nanoTime() % 90000).toInt()
        val name = "$prefix $code"
        // The alignment is one line named CL between two points, which the limits test reads back;
        // extra seed flags such as a flurry or licence code are appended through more.
        seed("--project", name, "--code", "$code", "--alignment", "CL=40.0,-105.0;40.002,-105.001",
            "--licensed", licensed, *more)
        return code to name
    }

    /**
     * Looks among the nav host's child fragments; first throws NoSuchElementException when no
     * ProjectsFragment is among them.
     */
    private fun MainActivity.projects() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first { it is ProjectsFragment } as ProjectsFragment

    /**
     * The label the tests compare against, such as "Projects" or "Map"; null while there is no
     * current destination.
     */
    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination?.label

    /**
     * Skips code dialogs and dialogs no longer showing, and gives null for them or for a dialog
     * without the message view, so a wait on this keeps polling.
     */
    private fun latestDialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is CodeDialog }?.findViewById<TextView>(R.id.onstation_dialog_message)?.text?.toString()

    /**
     * A missing id makes findViewById return null, and the click then throws.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /** Lets time pass and draws the screen, as the display does, so view animations (the drawer's slide) run. */
    private fun drawFrames(activity: MainActivity) {
        val root = activity.window.decorView
        // The bitmap matches the decor view, clamped to at least 1×1 because createBitmap rejects
        // a zero width or height before layout.
        val canvas = Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        // Thirty rounds of 50 ms advance the main looper by 1.5 s in all, drawing after each round
        // so animations driven by drawing get frames to step.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); root.draw(canvas) }
    }

    /** Enters [code] as the user does: "Add new project", then the code dialog. */
    private fun enterProjectCode(activity: MainActivity, code: Any) {
        // The code is set as text, so a non-number such as "12a45" reaches the dialog as a paste
        // would.
        activity.findViewById<View>(R.id.add_new_project).performClick()
        // Both conditions are needed because the newest dialog may be an earlier code dialog that
        // has already closed.
        check(waitUntil { ShadowDialog.getLatestDialog() is CodeDialog && ShadowDialog.getLatestDialog().isShowing }) { "no code dialog" }
        val dialog = ShadowDialog.getLatestDialog() as CodeDialog
        dialog.findViewById<EditText>(R.id.enter_code_edit_text).setText("$code")
        dialog.click(R.id.submit)
    }

    /** Adds the project with [code] through the code dialog and its download prompt; returns once the map is open. */
    private fun addProject(activity: MainActivity, code: Int) {
        enterProjectCode(activity, code)
        // Only a code the app accepts reaches this prompt; a refused code shows a toast instead,
        // and this check then fails with its message.
        check(waitUntil { latestDialogText() == "Would you like to download this project to OnStation?" }) { "no download prompt" }
        ShadowDialog.getLatestDialog().click(R.id.positive_button)
        // Callers check the enabled project and the downloaded files right after this returns, so
        // the wait is for the map, not just the tap.
        check(waitUntil(40) { activity.destination() == "Map" }) { "the map did not open" }
        idle(3)
    }

    @Test
    fun projectsTabShowsTheSignedInUser() {
        val email = confirmedUser()
        val activity = signedIn(email)
        assertEquals("Projects", activity.destination())
        assertEquals(email, activity.findViewById<TextView>(R.id.user_email).text.toString())
        // With no project added, the tour button shows and the My Projects list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tour_onstation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.my_projects_recyclerview).visibility)
    }

    @Test
    fun settingsOpensAndClosesTheDrawer() {
        val activity = signedIn()
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.projects_tab_drawerlayout)
        // an OnStationCompoundButton takes taps on its icon
        activity.findViewById<View>(R.id.settings).findViewById<View>(R.id.imageview).performClick()
        // The drawer slides in over several frames, so it reports open only once time has passed
        // and frames were drawn.
        drawFrames(activity)
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START))
        activity.findViewById<View>(R.id.cancel_tab_drawer).findViewById<View>(R.id.imageview).performClick()
        drawFrames(activity)
        // On close the test checks isDrawerVisible, since a drawer still sliding out is no longer
        // open yet is still visible.
        assertTrue(!drawerLayout.isDrawerVisible(Gravity.START))
    }

    @Test
    fun editUserDetailsOpensSettingsWithTheUsersAttributes() {
        val email = confirmedUser()
        val activity = signedIn(email)
        activity.findViewById<View>(R.id.edit_user_details).performClick()
        assertTrue(waitUntil { activity.destination() == "Settings" })
        // Settings receives the user's details as a single "details" string argument, and the
        // email inside it ties that argument to the signed-in user.
        val details = activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry?.arguments?.getString("details")
        assertTrue(details!!.contains(email))
    }

    @Test
    fun licenceStatusOpensWithTheUsersProfile() {
        val email = confirmedUser()
        val activity = signedIn(email)
        activity.findViewById<View>(R.id.license_status).performClick()
        assertTrue(waitUntil { activity.destination() == "License Status" })
        // The licence screen gets the signed-in email as its "email" argument.
        assertEquals(email, activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry?.arguments?.getString("email"))
    }

    @Test
    fun signOutReturnsToSignIn() {
        val activity = signedIn()
        activity.findViewById<View>(R.id.sign_out).performClick()
        // The login button exists again only once the sign-in screen is back.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.login) != null })
        // Sign-out leaves the stored user details as an empty string.
        assertEquals("", TinyDB(app).getString(activity.getString(R.string.logged_in_user_details)))
    }

    @Test
    fun projectAddedByCodeIsDownloadedActivatedAndOpensTheMap() {
        val (code, name) = seededProject()
        val activity = signedIn()
        addProject(activity, code)
        // A repository built here, apart from the activity's, reads which project is now enabled.
        assertEquals(code, ProjectRepository(ProjectDao()).getEnabledProject()?.code)
        // The alignment index under the project's own folder shows its files were downloaded.
        assertTrue(File(app.filesDir, "$name/Project Files/alignmentIndex.csv").exists())
    }

    @Test
    fun makeArraysForProjectStoresTheAlignmentAndItsLimits() {
        val (code, name) = seededProject()
        val activity = signedIn()
        addProject(activity, code)
        val db = TinyDB(app)
        // [minLat, maxLat, minLng, maxLng] of the seeded alignment, and its stations in feet
        fun stored(key: String) = db.getString(name + key).replace(Regex("\\s"), "")
        // From the seeded points 40.0,-105.0 and 40.002,-105.001: the smaller latitude comes
        // first, and -105.001 is the smaller longitude.
        assertEquals("[40.0,40.002,-105.001,-105.0]", stored("project_limits"))
        // Only the start is fixed, since the CL line's first station is 0 and the rest depends on
        // the line's length.
        assertTrue(stored("station_limits").startsWith("{\"CL\":[0,"))
        assertTrue(db.getString("${name}key_feature_layers").contains("Stationing"))
    }

    @Test
    fun projectCodesThatCannotBeAdded() {
        val (licensedCode, _) = seededProject("Y")
        val (addedCode, _) = seededProject()
        val activity = signedIn()
        // not in the project index, or not a number (pasted into the field)
        enterProjectCode(activity, 99999)
        assertTrue(waitUntil { ShadowToast.showedToast("Invalid code - please check and try again") })
        // showedToast looks at every toast since the last reset, so without the reset the next
        // check could pass on the toast for 99999.
        ShadowToast.reset()
        enterProjectCode(activity, "12a45")
        assertTrue(waitUntil { ShadowToast.showedToast("Invalid code - please check and try again") })
        // already in "My Projects"
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        // Added through the view model, which skips the download, so that the dialog then sees the
        // code as already added.
        viewModel.addProject(viewModel.getProjectByCode(addedCode)!!)
        enterProjectCode(activity, addedCode)
        assertTrue(waitUntil { ShadowToast.showedToast("This project is already added.") })
        // a licensed project needs a licensed user once the user has a project (no trial then)
        enterProjectCode(activity, licensedCode)
        assertTrue(waitUntil { ShadowToast.showedToast("You must be a licensed user to download this project.") })
    }

    @Test
    fun licensedProjectOnTrialDownloadsItsFilesAndRecordsItsUserOnce() {
        val (code, name) = seededProject("Y", "--flurry-code", "FLURRY1")
        val email = confirmedUser()
        val activity = signedIn(email)
        downloadOnTrial(activity, code, name)
        assertTrue(File(app.filesDir, "$name/Project Files/mapIndex.csv").exists())
        assertEquals(code, ProjectRepository(ProjectDao()).getEnabledProject()?.code)
        ShadowDialog.getLatestDialog().click(R.id.first_vertical_button)  // "Go To Project!"
        assertTrue(waitUntil { activity.destination() == "Map" })
        // The user's row on the project, with this install's token, where the project's members find them.
        val token = FirebaseMessaging.getInstance().token.let { check(waitUntil { it.isComplete }); it.result }
        fun rows() = userProjectRows(email, code)
        // singleOrNull is null for no rows or several, so this also requires exactly one row.
        assertTrue(waitUntil { rows().singleOrNull()?.deviceToken == token })
        // Removed, then added again on a later launch: still one row.
        ViewModelProvider(activity).get(ProjectsViewModel::class.java).deleteProject(name)
        // Stored in the field so closeActivity pauses and stops the new activity after the test.
        this.activity = launchMainActivity()
        addProject(this.activity!!, code)
        // The count stays at one, so adding the project again on a new launch wrote no further
        // record for the user.
        assertEquals(1, rows().size)
    }

    /** The user's rows on project [code] in the UserProject table. */
    private fun userProjectRows(email: String, code: Int): List<UserProjectAWS> {
        // Scans the whole table through a filter; the project code is matched as a string
        // attribute, the type these records are saved with here.
        val byUserAndProject = DynamoDBScanExpression().withFilterExpression("email = :email and projectCode = :code")
            .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(email), ":code" to AttributeValue().withS("$code")))
        // toList reads every page of the paginated scan before returning.
        return AWSClient.instance.getMapper().scan(UserProjectAWS::class.java, byUserAndProject).toList()
    }

    /** Downloads licensed project [code] on the trial, as a new user does; returns at its "added and activated" dialog. */
    private fun downloadOnTrial(activity: MainActivity, code: Int, name: String, beforeYes: () -> Unit = {}) {
        enterProjectCode(activity, code)
        check(waitUntil { latestDialogText() == "Would you like to download this project to OnStation?" }) { "no download prompt" }
        beforeYes()
        ShadowDialog.getLatestDialog().click(R.id.positive_button)
        // The whole text must match, its trailing newline included.
        check(waitUntil(40) { latestDialogText() == "$name has been added to \"My Projects\" and activated for use.\n" }) { "not downloaded" }
    }

    /** This install's token is dropped, so the next request asks Play services, which can't be reached. */
    private fun takePlayServicesOffline() {
        // The token is fetched first and then deleted, each task waited on, so the flag is set
        // only once no cached token is left to serve.
        FirebaseMessaging.getInstance().token.let { check(waitUntil { it.isComplete }) }
        FirebaseMessaging.getInstance().deleteToken().let { check(waitUntil { it.isComplete }) }
        playServicesOffline = true
    }

    @Test
    fun projectsNewUserIsRecordedWithoutATokenWhilePlayServicesAreOffline() {
        val (code, name) = seededProject("Y", "--flurry-code", "FLURRY1")
        val email = confirmedUser()
        val activity = signedIn(email)
        // Play services go offline only once the prompt is up, so sign-in and the code check still
        // had them.
        downloadOnTrial(activity, code, name) { takePlayServicesOffline() }
        // An empty string, not a missing row, is how the user is recorded without a token.
        assertTrue(waitUntil { userProjectRows(email, code).singleOrNull()?.deviceToken == "" })
    }

    @Test
    fun projectUsersStoredTokenStaysWhilePlayServicesAreOffline() {
        val (code, name) = seededProject("Y", "--flurry-code", "FLURRY1")
        val email = confirmedUser()
        val activity = signedIn(email)
        // A row for this user and project with a token already in it, which the offline download
        // must leave as it is.
        AWSClient.instance.getMapper().save(UserProjectAWS("$code-$email", email, "$code", name, "stored-token"))
        // The refusal count before the download, so the wait below passes only on a refusal that
        // comes after it.
        val refused = tokenRequestsRefused
        downloadOnTrial(activity, code, name) { takePlayServicesOffline() }
        check(waitUntil { tokenRequestsRefused > refused })
        // Token requests are answered in turn: this one after the app's.
        FirebaseMessaging.getInstance().token.let { check(waitUntil { it.isComplete }) }
        // Runs the main looper's queued work, so whatever the app does after its refused request
        // has finished before the row is read.
        idle()
        assertEquals(listOf("stored-token"), userProjectRows(email, code).map { it.deviceToken })
    }

    @Test
    fun tourVideoThatCannotBeFetchedClosesItsDialog() {
        val activity = signedIn()
        val fragment = activity.projects()
        // Nothing stored under the tour video's key: the transfer fails.
        TourVideoClickListener(fragment).onClick(activity.findViewById(R.id.tour_onstation))
        // The downloading dialog is already showing when onClick returns, before the transfer
        // fails.
        assertTrue(fragment.downloadingTourVideoDialog!!.isShowing)
        assertTrue(waitUntil(30) { !fragment.downloadingTourVideoDialog!!.isShowing })
    }

    @Test
    fun myProjectsListsTheActiveProjectFirstThenByName() {
        // The names start with Bravo, Zulu and alpha; plain character order would put Bravo before
        // alpha, but the expected list has alpha first, so names compare without regard to case.
        val (second, secondName) = seededProject(prefix = "Bravo")
        val (active, activeName) = seededProject(prefix = "Zulu")
        val (first, firstName) = seededProject(prefix = "alpha")
        val activity = signedIn()
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        listOf(second, active, first).forEach { viewModel.addProject(viewModel.getProjectByCode(it)!!) }
        // Zulu is made active, so it leads the list although its name sorts last.
        viewModel.enableProject(active)
        // The projects were added through the view model rather than the screen, so the list is
        // refreshed by hand.
        activity.projects().refreshAddedProjectsList()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview)
        // Each row's project_code view holds the project's name, which is what the order is read
        // from.
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.project_code).text.toString() }
        assertEquals(listOf(activeName, firstName, secondName), shown)
    }

    @Test
    fun tappingAnotherProjectActivatesItAndOpensTheMap() {
        val (first, firstName) = seededProject()
        val (second, secondName) = seededProject()
        val activity = signedIn()
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        viewModel.addProject(viewModel.getProjectByCode(first)!!)
        // Only the first project is enabled; the second is added but left inactive.
        viewModel.enableProject(first)
        viewModel.addProject(viewModel.getProjectByCode(second)!!)
        activity.projects().refreshAddedProjectsList()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview)
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.project_code).text.toString() == name }
        row(firstName).performClick()
        idle()
        assertEquals("$firstName is already activated for use.", latestDialogText())
        // Dismissed so that the newest dialog is no longer this notice when the second row is
        // tapped.
        ShadowDialog.getLatestDialog().dismiss()
        row(secondName).performClick()
        // Tapping an inactive project that is not licensed switches the enabled project and opens
        // the map without asking first.
        assertTrue(waitUntil(40) { activity.destination() == "Map" && ProjectRepository(ProjectDao()).getEnabledProject()?.code == second })
    }

    @Test
    fun projectDialogsCloseAsTheMapOpens() {
        val (active, activeName) = seededProject()
        val (licensed, licensedName) = seededProject("Y")
        val activity = signedIn()
        // The user is licensed before a licensed project is put in the list.
        redeemLicence(activity)
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        viewModel.addProject(viewModel.getProjectByCode(active)!!)
        viewModel.enableProject(active)
        viewModel.addProject(viewModel.getProjectByCode(licensed)!!)
        activity.projects().refreshAddedProjectsList()
        idle()
        fun row(name: String) = activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.project_code).text.toString() == name }
        }
        // The active project's notice: OK opens its map.
        row(activeName).performClick()
        idle()
        val notice = ShadowDialog.getLatestDialog()
        notice.click(R.id.positive_button)
        assertTrue(waitUntil(40) { activity.destination() == "Map" })
        // The notice must have closed once the map is reached, not stay open behind it.
        assertTrue(!notice.isShowing)
        // A licensed project asks before it is made active: Yes opens its map.
        openTab(activity, R.id.navigation_projects)
        row(licensedName).performClick()
        assertTrue(waitUntil { latestDialogText() == "Are you sure you want to make $licensedName your active project?" })
        val ask = ShadowDialog.getLatestDialog()
        // first_vertical_button is the Yes of this question.
        ask.click(R.id.first_vertical_button)
        assertTrue(waitUntil(40) { activity.destination() == "Map" && ProjectRepository(ProjectDao()).getEnabledProject()?.code == licensed })
        assertTrue(!ask.isShowing)
    }

    @Test
    fun swipingAProjectAwayRemovesIt() {
        val (code, _) = seededProject()
        val activity = signedIn()
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        viewModel.addProject(viewModel.getProjectByCode(code)!!)
        activity.projects().refreshAddedProjectsList()
        idle()
        swipeFirstRow(activity)
        // Confirming the dialog removes the project from My Projects.
        ShadowDialog.getLatestDialog().click(R.id.positive_button)
        idle()
        assertTrue(!viewModel.isProjectAlreadyAdded(code))
        // With the only project gone, the tour button shows again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tour_onstation).visibility)
    }

    /** Swipes the first row of My Projects away with a finger, as drawn on screen; returns at the confirm dialog. */
    private fun swipeFirstRow(activity: MainActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview)
        val row = list.getChildAt(0)
        // The vertical middle of the first row, so every event of the gesture lands on that row.
        val y = row.top + row.height / 2f
        val start = android.os.SystemClock.uptimeMillis()
        // All events share one down time and are stamped 20 ms apart by step number.
        fun touch(action: Int, x: Float, step: Int) =
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20L, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 20f, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, 20f + it * list.width / 10f, it) }
        touch(MotionEvent.ACTION_UP, 20f + list.width, 11)
        // Frames are drawn so the swipe can settle before the confirm dialog is looked for.
        drawFrames(activity)
        check(waitUntil { latestDialogText()?.startsWith("Are you sure you want to remove this project") == true }) { "no confirm dialog" }
    }

    @Test
    fun swipedProjectComesBackWhenItsDialogIsLeftWithBack() {
        val (code, name) = seededProject()
        val activity = signedIn()
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        viewModel.addProject(viewModel.getProjectByCode(code)!!)
        activity.projects().refreshAddedProjectsList()
        idle()
        // Back in the list's own swipe dialog: the project stays (this host draws no swipe offset to check).
        swipeFirstRow(activity)
        // cancel() takes the dialog's cancel path, as Back does, rather than pressing one of its
        // buttons.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertTrue(viewModel.isProjectAlreadyAdded(code))
        val list = activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview)
        // The other swipe handler takes the row out of the list at once.
        val fragment = activity.projects()
        // The callback is called directly with the first row's holder, as ItemTouchHelper calls it
        // after a swipe to the end.
        ProjectSwipeCallback(fragment).onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.END)
        ShadowDialog.getLatestDialog().cancel()
        idle()
        // After Back in this handler's dialog, the adapter holds the project again, and only it.
        assertEquals(listOf(name), fragment.kAdapter!!.list.map { it.fullName })
    }

    @Test
    fun inviteShowsTheInviteDialog() {
        val (code, _) = seededProject()
        val activity = signedIn()
        val viewModel = ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        viewModel.addProject(viewModel.getProjectByCode(code)!!)
        activity.projects().refreshAddedProjectsList()
        idle()
        activity.findViewById<RecyclerView>(R.id.my_projects_recyclerview).getChildAt(0).findViewById<View>(R.id.invite).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The dialog's text is gathered from its whole view tree, because the heading is not
        // looked up by an id.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.let { v -> screenText(v).contains("Invite your crew") })
    }

    /**
     * Depth-first over the view tree, joining each TextView's text, button labels included, with
     * newlines; other leaf views give empty strings.
     */
    private fun screenText(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).joinToString("\n") { screenText(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun upgradeIsOfferedToAnUnlicensedUser() {
        val activity = signedIn()
        // Waits until the view model reports the user as unlicensed, then idle lets the screen
        // apply that state.
        assertTrue(waitUntil { ViewModelProvider(activity).get(ProjectsViewModel::class.java).userIsLicensed == false })
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.upgrade).visibility)
    }

    /** Redeems a seeded licence code through Upgrade, as a user does; returns once the app says so. */
    private fun redeemLicence(activity: MainActivity) {
        // Twelve zero-padded digits of the clock, each turned into a letter from A to J:
        // 000123456789 becomes AAABCDEFGHIJ.
        val letters = "%012d".format(System.nanoTime() % 1_000_000_000_000L).map { 'A' + (it - '0') }.joinToString("")
        // The seeded code is grouped in fours, AAAB-CDEF-GHIJ, while the field below gets the
        // letters without dashes.
        seededProject("Y", "--licence-code", letters.chunked(4).joinToString("-"))
        activity.findViewById<View>(R.id.upgrade).performClick()
        // The code dialog also takes project codes, so its type is what identifies the licence
        // form.
        check(waitUntil { (ShadowDialog.getLatestDialog() as? CodeDialog)?.type == CodeDialog.SUBSCRIPTION }) { "no licence code dialog" }
        val dialog = ShadowDialog.getLatestDialog() as CodeDialog
        val field = dialog.findViewById<EditText>(R.id.enter_code_edit_text)
        // The letters are appended one at a time, as typing would enter them, rather than set in
        // one go.
        letters.forEach { field.append(it.toString()) }
        dialog.click(R.id.submit)
        check(waitUntil { ShadowToast.showedToast("You are now a licensed OnStation user!") }) { "licence not redeemed" }
    }

    @Test
    fun upgradeIsHiddenOnceTheUserIsLicensed() {
        val activity = signedIn()
        redeemLicence(activity)
        assertTrue(waitUntil { activity.findViewById<View>(R.id.upgrade).visibility != View.VISIBLE })
    }

    @Test
    fun licensedUserDownloadsALicensedProject() {
        val (code, _) = seededProject("Y")
        val activity = signedIn()
        redeemLicence(activity)
        addProject(activity, code)
        assertEquals(code, ProjectRepository(ProjectDao()).getEnabledProject()?.code)
    }

    @Test
    fun tourVideoDownloadsAndPlays() {
        (URL("http://127.0.0.1:9403/android.bucket.example/tourVideos/onstation_commercial.m4v").openConnection() as HttpURLConnection).run {
            // Stores 2048 zero bytes under the tour video's key with an HTTP PUT; a status outside
            // 200..299 fails the test before it signs in.
            requestMethod = "PUT"; doOutput = true
            outputStream.use { it.write(ByteArray(2048)) }
            check(responseCode in 200..299) { "tour video not stored: $responseCode" }
        }
        val activity = signedIn()
        activity.findViewById<View>(R.id.tour_onstation).performClick()
        assertTrue(waitUntil(30) { activity.destination() == "Tour OnStation" })
        // A cached file of exactly 2048 bytes shows that the app fetched this very object.
        assertTrue(File(app.cacheDir, "onstation_commercial.m4v").length() == 2048L)
    }
}
