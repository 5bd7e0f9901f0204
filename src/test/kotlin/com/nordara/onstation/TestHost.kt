package com.nordara.onstation

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.service.LocationUpdatesService
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

// What the tests share: the host's part that Robolectric does not play, and users and data made in the
// local stand-ins (stubs/services, started by the README's test command).

/**
 * A device's runtime sets a default handler for uncaught exceptions before the app starts, and the app's
 * crash reporters hand each crash on to it; Robolectric sets none. Surefire runs this listener first.
 */
class HostRuntime : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Prints the stack trace to stderr and then rethrows; it is set once, for the whole JVM,
        // when the run starts.
        Thread.setDefaultUncaughtExceptionHandler { _, crash -> System.err.println(crash.stackTraceToString()); throw crash }
    }
}

/** Robolectric binds no real service by itself: hand MainActivity the app's LocationUpdatesService. */
fun bindLocationServiceAsTheHostDoes() {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, LocationUpdatesService::class.java)
    // The service is created for real and its onBind result is registered, so bindService for this
    // component receives that binder.
    val binder = Robolectric.buildService(LocationUpdatesService::class.java, intent).create().get().onBind(intent)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), binder)
}

/**
 * Controllers of the activities launched since the last launchMainActivity; file-private and
 * shared by every test in the JVM, so the next launch can pause them.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

/**
 * Starts MainActivity as the launcher does and lets it settle. Tests leave their activity open, and
 * LocalBroadcastManager outlives a test, so the activities of earlier tests are paused first and
 * what they left registered is dropped: their receivers would take this test's broadcasts. [intent] is
 * the one the activity is started with (a notification's), if not the launcher's.
 */
fun launchMainActivity(intent: Intent? = null): MainActivity {
    // Paused only: Robolectric's unbind on stop hands the connection a null name, which a device never does.
    launched.forEach { runCatching { it.pause() } }
    // Wrapped in runCatching so an activity left in an odd state by an earlier test cannot fail
    // the next launch.
    runCatching { idle() }
    launched.clear()
    val manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
    // Reads LocalBroadcastManager's private mReceivers map, whose keys are the registered
    // receivers. They are copied to a list first because unregisterReceiver removes entries from
    // that same map.
    val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
    (receivers.get(manager) as Map<*, *>).keys.toList().forEach { manager.unregisterReceiver(it as BroadcastReceiver) }
    bindLocationServiceAsTheHostDoes()
    // A new process starts with no location updates running (earlier tests may have left them on).
    LocationUpdatesService.RUNNING = false
    // Nor the S3 TransferUtility's status singleton of an earlier test's install (its database and listeners by id).
    Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater").run {
        // Nulling the static instance makes the next TransferUtility build a fresh updater;
        // LISTENERS is a static map, so it is cleared in place.
        getDeclaredField("transferStatusUpdater").apply { isAccessible = true }.set(null, null)
        (getDeclaredField("LISTENERS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    // A device's one external storage volume, which is also its external storage root (the host has none),
    // and FileProvider's roots, which a new process reads afresh.
    if (RuntimeEnvironment.getApplication().externalMediaDirs.isEmpty()) {
        // Skipped once the application already reports an external media dir, so later launches in
        // the same JVM add no further dir.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath())
    }
    // FileProvider caches a path strategy per authority in the static sCache. Clearing it makes
    // the roots be read again against the storage set above.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    launched += controller
    idle(3)
    return controller.get()
}

fun idle(seconds: Long = 1) {
    // Advances Robolectric's paused main looper by this much virtual time, running every task that
    // falls due within it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** Runs the main looper while background calls (AWS, PubNub) finish, until [done] or the time is up. */
fun waitUntil(seconds: Long = 20, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time because the background threads run in real time. Each round
    // idles the looper for 100 ms of virtual time, then sleeps 50 ms of real time. The last check
    // after the deadline still counts a condition met during the final sleep.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(50)
    }
    return done()
}

/** A fresh e-mail address, so runs against the same stand-in state don't meet. */
fun uniqueEmail(name: String = "user") = "$name-${System.nanoTime()}@example.com"

/** Runs stubs/services/seed.js with these arguments: a project, licence or files in the stand-ins. */
fun seed(vararg args: String) {
    // redirectErrorStream merges stderr into the output read here. Reading it to the end before
    // waitFor keeps the child from blocking on a full pipe.
    val process = ProcessBuilder(listOf("node", "stubs/services/seed.js") + args).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "seed.js failed: $output" }
}

/** The pushes the SNS stand-in recorded for a device [token]. */
fun pushesTo(token: String): List<JsonObject> =
    JsonParser.parseString(URL("http://127.0.0.1:9404/_standin/pushes").readText()).asJsonArray
        .map { it.asJsonObject }.filter { it["token"]?.asString == token }

/** The last code the Cognito stand-in "mailed" to [username] (it sends no mail, it lists them). */
fun lastCognitoCode(username: String): String =
    JsonParser.parseString(URL("http://127.0.0.1:9401/_standin/messages").readText()).asJsonArray
        .map { it.asJsonObject }.last { it["username"].asString == username }["code"].asString

/** A user signed up and confirmed in the Cognito stand-in through the app's user pool. */
fun confirmedUser(email: String = uniqueEmail(), password: String = "Passw0rd!"): String {
    val attributes = CognitoUserAttributes().apply {
        addAttribute("email", email); addAttribute("given_name", "Test"); addAttribute("family_name", "User")
    }
    val pool = AWSClient.instance.userPool
    pool.signUp(email, password, attributes, null, object : SignUpHandler {
        override fun onSuccess(user: com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser, result: SignUpResult) {}
        override fun onFailure(exception: Exception) = throw exception
    })
    // true is forcedAliasCreation: the e-mail becomes an alias even if another user already holds
    // it.
    pool.getUser(email).confirmSignUp(lastCognitoCode(email), true, object : GenericHandler {
        override fun onSuccess() {}
        override fun onFailure(exception: Exception) = throw exception
    })
    return email
}

/** Launches the app and signs in on its sign-in screen as a user does; returns once the app is signed in. */
fun signIn(email: String, password: String = "Passw0rd!"): MainActivity {
    val activity = launchMainActivity()
    activity.findViewById<EditText>(R.id.email).setText(email)
    activity.findViewById<EditText>(R.id.password).setText(password)
    activity.findViewById<Button>(R.id.login).performClick()
    // The login button leaving the view tree marks the move off the sign-in screen. check throws
    // with the message if 20 seconds pass first.
    check(waitUntil { activity.findViewById<Button>(R.id.login) == null }) { "sign-in did not finish" }
    idle(2)
    return activity
}
