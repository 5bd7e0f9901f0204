/*
 * Drives the flag chat screen under Robolectric against its backing services, from seeded data to
 * what another device sees. Each test seeds a project and saves a flag and the user's entry
 * through the app's DynamoDB mapper. It then signs in, opens the project and the chat through the
 * UI, and checks the screen, the stored flag, S3 downloads or pushes. OtherClient acts as the
 * second device: it subscribes to the channel named by the flag's createdDate, records what
 * arrives and publishes stored messages. Results arrive asynchronously, so checks poll with
 * waitUntil, and each OtherClient is stopped in finally.
 */
package com.nordara.onstation.ui.map

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.pushesTo
import com.nordara.onstation.uniqueEmail
import java.util.UUID
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.content.Context
import android.provider.MediaStore
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.views.ChatAdapter
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.nordara.onstation.MainActivity
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.idle
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.seed
import com.nordara.onstation.signIn
import com.nordara.onstation.views.MessageComposer
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.PubNubException
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    /**
     * Reads the text of every message bubble now laid out in the chat list. Rows whose layout has
     * no message_bubble view are dropped by mapNotNull. A fragment without a view yields an empty
     * list, so waitUntil just polls again. Only attached children count, so a message scrolled out
     * of the list is not seen.
     */
    private fun bubbles(chat: ChatFragment): List<String> {
        val list = chat.view?.findViewById<RecyclerView>(R.id.chat_recycler_view) ?: return emptyList()
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_bubble)?.text?.toString() }
    }

    @Test
    fun sentTextReachesTheOtherClientAndIsStoredAsTheFlagsLastMessage() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Culvert $code"
        val (flag, flagUser) = saveFlagFor(code, email, title)
        // Subscribed before the app sends anything, so the publish lands in received. The channel
        // is the flag's createdDate as a string.
        val other = OtherClient(flag.createdDate.toString())
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)

            val composer = chat.requireView().findViewById<MessageComposer>(R.id.chats_message_composer)
            (composer.getChildAt(0) as EditText).setText("Water over the road")
            chat.requireView().findViewById<ImageView>(R.id.composer_send2).performClick()

            // The message must carry the signed-in user's email as senderId, not just the right
            // text.
            assertTrue(waitUntil { other.received.any { it["text"].asString == "Water over the road" && it["senderId"].asString == email } })
            assertTrue(waitUntil { "Water over the road" in bubbles(chat) })
            assertTrue(waitUntil {
                // The flag record is reloaded from the table on each poll until lastChatMsg reads
                // "Test - " plus the text, the same form the push body takes in sendAndAwaitPush.
                AWSClient.instance.getMapper().load(FlagModelAWS::class.java, flag.createdDate)?.lastChatMsg == "Test - Water over the road"
            })

            // Leaving the chat stamps the user's last visit.
            val before = AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId).lastSeenDate
            // The map button leaves the chat. lastSeenDate must grow strictly past the value read
            // before the tap, so the time saveFlagFor wrote has been overwritten.
            tap(chat.requireView().findViewById<OnStationCompoundButton>(R.id.map))
            assertTrue(waitUntil { AWSClient.instance.getMapper().load(FlagUserAWS::class.java, flagUser.flagUserId).lastSeenDate > before })
        } finally {
            other.stop()
        }
    }

    @Test
    fun chatShowsItsHistoryOnOpenAndMessagesFromOthersAsTheyArrive() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Fence $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val channel = flag.createdDate.toString()
        val other = OtherClient(channel)
        try {
            // Published with shouldStore before sign-in, so this message can reach the screen only
            // through the history loaded on open; the second send arrives live on the open chat.
            other.send(channel, "someone@example.com", "Sam", "Gate is open")
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)
            assertTrue(waitUntil { "Gate is open" in bubbles(chat) })

            other.send(channel, "someone@example.com", "Sam", "Gate closed now")
            assertTrue(waitUntil { "Gate closed now" in bubbles(chat) })
        } finally {
            other.stop()
        }
    }

    @Test
    fun exportSharesTheFlagTitleAndItsMessagesAsText() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Drain $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val channel = flag.createdDate.toString()
        val other = OtherClient(channel)
        try {
            // A photo message carries its S3 key encoded per segment ("%20" for a space, "%26" for
            // &). The export must list that text as sent.
            val photo = "Chat%20Project%20$code/Flag%20%26%20Chat/Drain%20$code/Original/pipe.png"
            other.send(channel, "someone@example.com", "Sam", "Pipe is blocked")
            // Type "P" marks a photo; send defaults to "T" for text.
            other.send(channel, "someone@example.com", "Sam", photo, "P")
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)
            assertTrue(waitUntil { "Pipe is blocked" in bubbles(chat) })

            // Export starts a chooser whose wrapped share intent holds the transcript in
            // EXTRA_TEXT.
            tap(chat.requireView().findViewById(R.id.export))
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The transcript's first line is the flag title. Each message line reads as the first
            // name, a bracketed part, a colon and the text, so only the prefix and suffix are
            // matched.
            val lines = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
            assertEquals(title, lines.first())
            assertTrue(lines.toString(), lines.any { it.startsWith("Sam (") && it.endsWith("): Pipe is blocked") } && lines.any { it.startsWith("Sam (") && it.endsWith("): $photo") })
        } finally {
            other.stop()
        }
    }

    @Test
    fun galleryPhotoIsUploadedSentAndOpensFromItsThumbnail() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Slope $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val other = OtherClient(flag.createdDate.toString())
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)

            // Registering GalleryProvider under MediaStore's authority lets the app's query for
            // the picked Uri find a file path. The stream supplier serves the same PNG bytes when
            // the app opens that Uri.
            Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
            shadowOf(activity.contentResolver).registerInputStreamSupplier(GalleryProvider.PHOTO) { GalleryProvider.file(activity).inputStream() }
            // The camera icon opens a choice dialog; idle lets it show before its list is read.
            chat.requireView().findViewById<ImageView>(R.id.camera).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 1, 1) } // Choose from Gallery
            // After item 1 of that list is clicked, the pick intent the app started is answered
            // with GalleryProvider.PHOTO, as if the user chose it.
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(GalleryProvider.PHOTO))

            // Upload plus publish takes a while, so this wait is longer, at 40.
            assertTrue(waitUntil(40) { other.received.any { it["type"].asString == "P" } })
            // The sent text is the URL-encoded S3 key. For code 12345 it decodes to "Chat Project
            // 12345/Flag & Chat/Slope 12345/Original/" followed by a file name ending in .png.
            val key = URLDecoder.decode(other.received.first { it["type"].asString == "P" }["text"].asString, "UTF-8")
            assertTrue(key.startsWith("Chat Project $code/Flag & Chat/$title/Original/") && key.endsWith(".png"))
            // lastChatType on the flag record turns to "P" once the app stores the photo as the
            // flag's last message.
            assertTrue(waitUntil {
                AWSClient.instance.getMapper().load(FlagModelAWS::class.java, flag.createdDate)?.lastChatType == "P"
            })

            // The row's thumbnail is loaded from its presigned link, and a tap opens the photo's own link.
            lateinit var row: View
            // A row is ready when its thumbnail has a click listener and its progress bar is gone.
            // The row is captured through also, so it can be clicked after polling ends.
            assertTrue(waitUntil {
                val list = chat.view?.findViewById<RecyclerView>(R.id.chat_recycler_view) ?: return@waitUntil false
                (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                    it.findViewById<View>(R.id.message_thumbnail)?.hasOnClickListeners() == true &&
                        it.findViewById<View>(R.id.thumbnail_progress_bar).visibility == View.GONE
                }?.also { row = it } != null
            })
            // The media viewer receives the presigned link as its "url" navigation argument.
            row.findViewById<View>(R.id.message_thumbnail).performClick()
            assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_media_viewer })
            val url = activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!.getString("url")!!
            // The decoded link must name the uploaded file and carry the S3 signature query
            // parameter.
            assertTrue(URLDecoder.decode(url, "UTF-8").contains(key.substringAfterLast("/")) && url.contains("X-Amz-Signature="))
            // The link still opens the photo when the user taps it hours after the row was shown.
            assertTrue(url, Uri.parse(url).getQueryParameter("X-Amz-Expires")!!.toLong() > 24 * 60 * 60)
        } finally {
            other.stop()
        }
    }

    @Test
    fun recordedVideoIsUploadedSentAndDownloadedFromItsThumbnail() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Bridge $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val other = OtherClient(flag.createdDate.toString())
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)

            // The camera app's recording: some bytes and a first frame.
            val video = Uri.parse("content://media/external/video/media/7")
            // The bytes run 0, 1, …, 127, -128, … as toByte wraps, so a download can be compared
            // byte for byte with this array.
            val recording = ByteArray(4096) { it.toByte() }
            shadowOf(activity.contentResolver).registerInputStreamSupplier(video) { recording.inputStream() }
            // A frame at time 1 lets the app's MediaMetadataRetriever build a thumbnail from the
            // recording's Uri.
            ShadowMediaMetadataRetriever.addFrame(activity, video, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))

            // The video icon must start MediaStore.ACTION_VIDEO_CAPTURE for a result. That result
            // hands back the registered Uri as the recording.
            chat.requireView().findViewById<ImageView>(R.id.video).performClick()
            val capture = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent().setData(video))

            // Video upload gets the longest wait here, 60.
            assertTrue(waitUntil(60) { other.received.any { it["type"].asString == "V" } })
            val key = URLDecoder.decode(other.received.first { it["type"].asString == "V" }["text"].asString, "UTF-8")
            assertTrue(key.startsWith("Chat Project $code/Flag & Chat/$title/Original/") && key.endsWith(".mp4"))

            // Its thumbnail downloads the video from S3 and opens it.
            lateinit var thumbnail: View
            // Only a thumbnail that is visible and has a click listener counts. Until then the row
            // is not ready, or it holds no media.
            assertTrue(waitUntil {
                val list = chat.view?.findViewById<RecyclerView>(R.id.chat_recycler_view) ?: return@waitUntil false
                (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.message_thumbnail) }
                    .firstOrNull { it != null && it.visibility == View.VISIBLE && it.hasOnClickListeners() }?.also { thumbnail = it } != null
            })
            thumbnail.performClick()
            assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_media_viewer })
            // The viewer gets the downloaded file's name in cacheDir as its "name" argument, and
            // that file's bytes must equal the recording exactly.
            val name = activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!.getString("name")!!
            assertTrue(File(activity.cacheDir, name).readBytes().contentEquals(recording))
        } finally {
            other.stop()
        }
    }

    @Test
    fun chatHeaderNamesTheMembersWhenOneOfThemHasNoProfile() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Kerb $code"
        val (flag, _) = saveFlagFor(code, email, title)
        // awayMember adds a member whose profile names them Sam Away. The entry saved next has no
        // UserProfileAWS row at all.
        awayMember(flag, email)
        // The "<createdDate>-new" id and a fresh email keep this entry apart from the "-u" and
        // "-away" entries on the same flag.
        AWSClient.instance.getMapper().save(FlagUserAWS("${flag.createdDate}-new", uniqueEmail("new"), flag.createdDate, System.currentTimeMillis(), "0", "1", 0L, ""))
        val activity = signIn(email)
        openProject(activity, code)
        val chat = openChat(activity, title)
        // The header must still show the profiled member's full name, even though one member's
        // email has no profile.
        assertTrue(waitUntil { chat.requireView().findViewById<TextView>(R.id.username).text.contains("Sam Away") })
    }

    @Test
    fun videosOfOneNameInTwoFoldersEachOpenTheirOwnDownload() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Weir $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val channel = flag.createdDate.toString()
        val other = OtherClient(channel)
        try {
            val activity = signIn(email)
            openProject(activity, code)
            val chat = openChat(activity, title)

            // Another device's two videos "clip.mp4": one in this flag's folder, one in the folder of its earlier title.
            val encoded = { text: String -> text.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") } }
            // Each folder (the title, and "Old " plus the title) gets a 300,000-byte file built
            // with multiplier i+1. A download from the wrong folder therefore fails the byte
            // comparison.
            val videos = listOf(title, "Old $title").mapIndexed { i, folder ->
                val bytes = ByteArray(300_000) { (it * (i + 1)).toByte() }
                val recording = File(activity.filesDir, "recording-$i.mp4").apply { writeBytes(bytes) }
                // The file goes straight to S3 as both video and thumbnail, as another device
                // would send it, and is then announced with a "V" message naming the original key.
                S3Utils.uploadChatVideo("Chat Project $code/Flag & Chat/$folder/Original/clip", recording, "Chat Project $code/Flag & Chat/$folder/Thumbnail/clip", recording)
                other.send(channel, "someone@example.com", "Sam", encoded("Chat Project $code/Flag & Chat/$folder/Original/clip.mp4"), "V")
                "/${encoded(folder)}/" to bytes
            }
            // Each marker "/<encoded folder>/" picks out its own row by message text. For example,
            // "/Weir%2012345/" does not match inside "/Old%20Weir%2012345/", because there "Weir"
            // follows "%20", not a slash.
            for ((folder, bytes) in videos) {
                lateinit var thumbnail: View
                assertTrue(waitUntil {
                    val list = chat.view?.findViewById<RecyclerView>(R.id.chat_recycler_view) ?: return@waitUntil false
                    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                        (list.getChildViewHolder(it) as ChatAdapter.MessageViewHolder).mMessage?.text?.contains(folder) == true &&
                            it.findViewById<View>(R.id.message_thumbnail)?.hasOnClickListeners() == true
                    }?.also { thumbnail = it.findViewById(R.id.message_thumbnail) } != null
                })
                thumbnail.performClick()
                assertTrue(waitUntil(40) { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_media_viewer })
                val name = activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!.getString("name")!!
                assertTrue(folder, File(activity.cacheDir, name).readBytes().contentEquals(bytes))
                // Back returns to the chat, so the next folder's thumbnail is searched in the same
                // list.
                activity.onBackPressed()
                assertTrue(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_chat })
            }
        } finally {
            other.stop()
        }
    }

    @Test
    fun aMessageInAChatOpenedFromTheMapCalloutIsPushedToAnAwayMember() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Hydrant $code"
        val (flag, _) = saveFlagFor(code, email, title)
        val awayToken = awayMember(flag, email)
        val activity = signIn(email)
        openProject(activity, code)

        // The flag stands at the map's centre; a tap on it opens its callout, whose chat tab shows the chat.
        val map = MapFragment.mapView!!
        // The down and the up share one point, 20 pixels above the centre, and are 50 ms apart, so
        // the map receives a tap.
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f - 20, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f - 20, 0))
        // check throws IllegalStateException with a message naming the step, which keeps setup
        // failures apart from failed assertions.
        check(waitUntil { map.findViewById<View>(R.id.chat_button)?.isShown == true }) { "no callout" }
        tap(map.findViewById(R.id.chat_button))
        // The user taps Enter Chat once the callout shows the chat (the history's senders are cached before that).
        check(waitUntil { map.findViewById<RecyclerView>(R.id.chats_recyclerview)?.adapter != null && MapFragment.kUserDetails.containsKey(email) }) { "callout chat not shown" }
        map.findViewById<TextView>(R.id.enter_chat).performClick()
        check(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_chat }) { "chat not opened" }
        idle(2)

        // The away member's token gets a push only if the message goes to the history's senders,
        // which awayMember wrote before sign-in.
        assertTrue(sendAndAwaitPush(activity, "Hose is connected", awayToken))
    }
}

/** The gallery as the device offers it: one picture, a PNG file, under MediaStore's authority (its
 * content is registered with the resolver in the test). */
class GalleryProvider : ContentProvider() {
    companion object {
        /**
         * The Uri the gallery pick returns; its stream is registered with the resolver by the test
         * itself.
         */
        val PHOTO: Uri = Uri.parse("content://media/external/images/media/1")

        /**
         * Writes a 400x300 solid blue PNG the first time and reuses it afterwards, so the query
         * path and the registered stream refer to the same file.
         */
        fun file(context: Context) = File(context.filesDir, "gallery-photo.png").apply {
            if (!exists()) outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    override fun onCreate() = true
    /**
     * Answers every query with one row whose DATA column holds the PNG's absolute path, whatever
     * projection or selection is asked for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(file(context!!).absolutePath)) }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Inserts return null, and deletes and updates report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

// The chat area's own test helpers: a project with one flag of the signed-in user, opened the way a
// user opens it (project code on the projects screen, map, Messages tab), and a second PubNub client.

/** Seeds a fresh project, unlicensed unless [more] says otherwise (seed.js arguments); returns its 5-digit code. */
fun seedChatProject(vararg more: String): Int {
    // The code is 10000 plus a nanoTime remainder in 0..89999, so for a non-negative nanoTime it
    // has 5 digits. For example, a nanoTime ending in 123456 leaves 33456 and gives code 43456.
    val code = 10000 + (System.nanoTime() % 90000).toInt()
    // The "CL" alignment is given as two points; saveFlagFor stamps every flag with alignment "CL"
    // and station "1+00 CL". Extra arguments in more come after these defaults.
    seed("--project", "Chat Project $code", "--code", "$code", "--alignment", "CL=40.0,-75.0;40.01,-75.0", "--licensed", "N", *more)
    return code
}

/** A flag of the project and this user's entry on it, saved through the app's own mapper. */
fun saveFlagFor(
    code: Int, email: String, title: String, location: String = "40.005,-75.0", status: Int = 1, tags: String = " ",
    created: Long = System.currentTimeMillis() + (System.nanoTime() % 1000), isNewFlag: String = "1"
): Pair<FlagModelAWS, FlagUserAWS> {
    // Fields go into FlagModelAWS by position, with the project code as a string. The created
    // value becomes the chat channel and the key tests reload the flag by. Its default adds up to
    // 999 to the current time, so flags saved in the same millisecond usually differ.
    val flag = FlagModelAWS(
        "$code", tags, "1+00 CL", "CL", location, title, "D", status, created, email, "Test", "D", "", "", ""
    )
    // The user's entry id is createdDate plus "-u", with isNewFlag "1" by default.
    val flagUser = FlagUserAWS("$created-u", email, created, System.currentTimeMillis(), "0", isNewFlag, 0L, "")
    AWSClient.instance.getMapper().save(flag)
    AWSClient.instance.getMapper().save(flagUser)
    return flag to flagUser
}

/** A member of [flag] who is away from the app: their profile holds their own install's token, and they
 * and the signed-in user [email] have written in the flag's chat before. Returns the member's token. */
fun awayMember(flag: FlagModelAWS, email: String): String {
    val away = uniqueEmail("away")
    // The UUID makes the token unique per call, so pushesTo(token) finds only this member's
    // pushes.
    val token = "${UUID.randomUUID()}:APA91b" + "c".repeat(100)
    // The profile names the member "Sam" "Away", the name the chat header test looks for.
    AWSClient.instance.getMapper().save(UserProfileAWS("${System.currentTimeMillis()}", token, away, "Sam", "Away", "", "", ""))
    // The entry's last field holds the same token as the profile.
    AWSClient.instance.getMapper().save(FlagUserAWS("${flag.createdDate}-away", away, flag.createdDate, System.currentTimeMillis(), "0", "0", 0L, token))
    val channel = flag.createdDate.toString()
    // Two stored messages, one from each member, put both among the senders in the flag's history.
    // The client is stopped right after publishing.
    OtherClient(channel).run { send(channel, away, "Sam", "On my way"); send(channel, email, "Test", "Gate is open"); stop() }
    return token
}

/** Sends [text] in the open chat as the user does; true once the SNS stand-in recorded its push to [token]. */
fun sendAndAwaitPush(activity: MainActivity, text: String, token: String): Boolean {
    // The chat is the first child of the nav host fragment, the same lookup openChat uses.
    val chat = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first() as ChatFragment
    // The user writes once the chat shows its history, whose senders the push goes to.
    check(waitUntil { !MessageHistory.isLoading() }) { "the chat's history did not load" }
    idle()
    (chat.requireView().findViewById<MessageComposer>(R.id.chats_message_composer).getChildAt(0) as EditText).setText(text)
    chat.requireView().findViewById<ImageView>(R.id.composer_send2).performClick()
    // True once any recorded push has payload.data.body equal to "Test - " plus the text, for
    // example "Test - Hose is connected".
    return waitUntil { pushesTo(token).any { it["payload"].asJsonObject["data"].asJsonObject["body"].asString == "Test - $text" } }
}

/** Adds the project by its code on the projects screen and goes to its map, as a user does ([onTrial]: a licensed project on the user's trial). */
fun openProject(activity: MainActivity, code: Int, onTrial: Boolean = false) {
    // The list an earlier sign-in on this device left; the map makes a new one for this user.
    val earlier = MapFragment.newFlags
    // Each later dialog is taken as ShadowDialog's latest one.
    activity.findViewById<TextView>(R.id.add_new_project).performClick()
    check(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.enter_code_edit_text) != null }) { "no code dialog" }
    val codeDialog = ShadowDialog.getLatestDialog()
    codeDialog.findViewById<EditText>(R.id.enter_code_edit_text).setText("$code")
    codeDialog.findViewById<TextView>(R.id.submit).performClick()
    // The download dialog is a different dialog from codeDialog whose positive button reads "Yes".
    // The identity check keeps the code dialog itself from matching.
    check(waitUntil { ShadowDialog.getLatestDialog() !== codeDialog && ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.positive_button)?.text == "Yes" }) { "no download dialog" }
    ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive_button).performClick()
    // A licensed project on trial shows one more dialog, whose first vertical button reads "Go To
    // Project!".
    if (onTrial) {
        check(waitUntil(40) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.first_vertical_button)?.text == "Go To Project!" }) { "no trial download" }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.first_vertical_button).performClick()
    }
    // Done only when newFlags is a new list rather than the earlier one, and it holds a flag of
    // this project code. This wait is the longest, at 90.
    check(waitUntil(90) { MapFragment.newFlags.let { it !== earlier && it?.any { flag -> flag.projectCode == "$code" } == true } }) { "the map loaded no flags of the project" }
    idle(2)
}

/** Taps the Messages tab; returns its list once it shows a row titled [title]. */
fun openMessagesTab(activity: MainActivity, title: String): RecyclerView {
    // Setting selectedItemId switches to the Messages tab the way a tap does.
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_messages
    lateinit var list: RecyclerView
    check(waitUntil(30) {
        // The list is looked up again on each poll because it may appear later; the lambda returns
        // false while it is missing.
        list = activity.findViewById(R.id.messageRecyclerView) ?: return@waitUntil false
        rowOf(list, title) != null
    }) { "no row for $title in the Messages tab" }
    return list
}

/** Taps an OnStationCompoundButton as a user does: on its icon. */
fun tap(button: View) = button.findViewById<ImageView>(R.id.imageview).performClick()

/**
 * Matches rows by the exact text of their Flag_Name view among laid-out children. null means no
 * such row is shown yet.
 */
fun rowOf(list: RecyclerView, title: String) =
    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.Flag_Name)?.text == title }

/** Opens the flag's chat from the Messages tab; returns the chat fragment once it is on screen. */
fun openChat(activity: MainActivity, title: String): ChatFragment {
    val list = openMessagesTab(activity, title)
    // openMessagesTab already found this row, so the non-null assertion holds here.
    rowOf(list, title)!!.performClick()
    check(waitUntil { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.fragment_chat }) { "chat not opened" }
    idle(2)
    return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first() as ChatFragment
}

/** A second chat client on the relay stand-in, as another device of another user. */
class OtherClient(channel: String) {
    /**
     * The listener appends to this list while test polls read it, hence the copy-on-write list.
     */
    val received = CopyOnWriteArrayList<JsonObject>()
    /**
     * The fixed uuid identifies this client as one device. origin and isSecure = false point it at
     * the relay endpoint over plain HTTP.
     */
    val pubnub = PubNub(PNConfiguration().apply {
        publishKey = "YOUR_PUBNUB_PUBLISH_KEY"
        subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY"
        uuid = "other-device"
        origin = "127.0.0.1:9405"
        isSecure = false
    })

    init {
        pubnub.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, status: PNStatus) {}
            override fun message(pubnub: PubNub, message: PNMessageResult) { received.add(message.message.asJsonObject) }
            override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}
            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {}
            override fun user(pubnub: PubNub, pnUserResult: PNUserResult) {}
            override fun space(pubnub: PubNub, pnSpaceResult: PNSpaceResult) {}
            override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {}
            override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {}
        })
        // Subscribing in init means a client made before the app sends records those messages.
        pubnub.subscribe().channels(listOf(channel)).execute()
    }

    /**
     * Builds the JSON the chat reads: text and type ("T" by default, "P" photo, "V" video). roomId
     * is the channel parsed to Long, so the channel must be numeric, as createdDate strings are.
     * uuid is derived from the text, so repeated sends of the same text share it.
     */
    fun send(channel: String, email: String, firstName: String, text: String, type: String = "T") {
        val message = JsonObject().apply {
            addProperty("text", text); addProperty("type", type); addProperty("roomId", channel.toLong())
            addProperty("senderId", email); addProperty("firstName", firstName); addProperty("uuid", "$text-uuid")
        }
        // The relay closes idle connections after 5 s; a request on such a connection is sent again.
        try {
            // shouldStore(true) keeps the message in history so a chat opened later loads it; sync
            // blocks until the publish returns.
            pubnub.publish().channel(channel).shouldStore(true).message(message).sync()
        } catch (stale: PubNubException) {
            // A second failure is not caught and fails the test.
            pubnub.publish().channel(channel).shouldStore(true).message(message).sync()
        }
    }

    /**
     * Called in finally blocks, so a failed assertion still releases the client's subscription and
     * connections.
     */
    fun stop() = pubnub.forceDestroy()
}
