/*
 * Shows chat messages in a RecyclerView as sent rows, received rows and date headers, picked by
 * each message's viewType. update() groups the incoming list, diffs it against the current items
 * by sentAt and swaps them in; onBindViewHolder then passes each message to
 * MessageViewHolder.bindData, which fills in the sender, text and timestamp and dims unsent
 * messages. For photo and video messages the holder uses the message text as an S3 key, signs
 * links on an IO dispatcher, loads the thumbnail with Glide and, on tap, opens the media viewer,
 * first downloading videos into the cache directory. Outside a chat room, rows are sized from a
 * callout view that is measured once when the adapter is built, and thumbnail taps are ignored.
 */
package com.nordara.onstation.views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.nordara.onstation.App
import com.nordara.onstation.AndroidUtils
import com.nordara.onstation.CustomGlideUrl
import com.nordara.onstation.Helper
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.e
import com.nordara.onstation.getFullName
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.toastError

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.Date

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * userDetails maps a sender id to a profile, and a row falls back to showing the raw senderId when
 * there is no entry. calloutId names the view inside the fragment whose width sizes the rows when
 * isGroupChat is false.
 */
class ChatAdapter(
    private val userDetails: Map<String, UserProfileAWS>,
    isGroupChat: Boolean,
    context: Fragment,
    private val calloutId: Int? = 0
) : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {
    val inChatRoom: Boolean = isGroupChat
    private val fragment: Fragment = context

    /**
     * Holds the grouped list that update() last returned; positions, view types and item ids are
     * all read from it.
     */
    private val mItems: MutableList<Message> = mutableListOf()
    /**
     * These three sizes are set only by init. They stay 0 in a chat room or when the fragment has
     * no view yet.
     */
    var calloutWidth = 0
    var margin = 0
    var topBottomMargin = 0

    init {
        if (!inChatRoom) {
            // The callout must already be measured when the adapter is constructed, because its
            // measuredWidth is read once here and never refreshed.
            fragment.view?.let {
                calloutId?.let { id ->
                    calloutWidth = it.findViewById<ConstraintLayout>(id).measuredWidth
                    margin = App.ctx.resources.getDimensionPixelSize(R.dimen.chat_callout_margin)
                    topBottomMargin = App.ctx.resources.getDimensionPixelSize(R.dimen.five_dp)
                }
            }
        }
    }


    /**
     * The thumbnail loads, the click handling and the final navigation run in uiScope on the main
     * thread. Signing runs on networkDispatcher, and video copying runs on defaultDispatcher.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)
    val defaultDispatcher = Dispatchers.Default
    val networkDispatcher = Dispatchers.IO
    private val networkScope = CoroutineScope(networkDispatcher)

    /**
     * The returned value picks the branch in onCreateViewHolder, so every message must carry a
     * viewType from 1 to 9.
     */
    override fun getItemViewType(position: Int): Int {
        return mItems[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {

        // Types 1–4 inflate the sent layout, 5–8 the received layout and 9 the date header; any
        // other value throws.
        return when (viewType) {
            // Sent message
            1, 2, 3, 4 -> {
                val layout =
                    parent.inflate(R.layout.item_message_sent_constraint_layout_chatroom)
                // Outside a chat room a sent row is the callout width minus the margin and is
                // pushed to the end by a start margin. For example, calloutWidth 600 and margin 40
                // give a 560-pixel row starting 40 pixels in.
                if (!inChatRoom) {
                    layout.layoutParams = RecyclerView.LayoutParams(
                        calloutWidth - margin,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                    (layout.layoutParams as RecyclerView.LayoutParams).setMarginStart(margin)
                    (layout.layoutParams as RecyclerView.LayoutParams).topMargin = topBottomMargin
                    (layout.layoutParams as RecyclerView.LayoutParams).bottomMargin =
                        topBottomMargin
                }
                MessageViewHolder(layout, viewType).apply {
                    // Holders are marked not recyclable, so a holder is never rebound to a
                    // different message's view.
                    setIsRecyclable(false)
                }
            }
            // Received message
            5, 6, 7, 8 -> {
                val layout =
                    parent.inflate(
                        R.layout.item_message_received_constraint_layout_chatroom
                    )
                // This mirrors the sent row, but the margin goes on the end side so received rows
                // hug the start edge.
                if (!inChatRoom) {
                    layout.layoutParams = RecyclerView.LayoutParams(
                        calloutWidth - margin,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                    (layout.layoutParams as RecyclerView.LayoutParams).setMarginEnd(margin)
                    (layout.layoutParams as RecyclerView.LayoutParams).topMargin = topBottomMargin
                    (layout.layoutParams as RecyclerView.LayoutParams).bottomMargin =
                        topBottomMargin
                }
                MessageViewHolder(layout, viewType).apply {
                    setIsRecyclable(false)
                }
            }

            9 -> {
                val view = parent.inflate(R.layout.item_message_date)
                // Date headers take the full callout width and get no margins.
                if (!inChatRoom) {
                    view.layoutParams = RecyclerView.LayoutParams(
                        calloutWidth,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
                MessageViewHolder(view, viewType).apply {
                    setIsRecyclable(false)
                }
            }
            else -> throw IllegalStateException("No applicable viewtype found.")
        }
    }

    /**
     * Only file ('F'), photo ('P') and video ('V') content types clear Glide's pending request and
     * drawable. This keeps a stale thumbnail from showing before bindData starts a new load.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Clears a previously loaded thumbnail for file, photo and video messages
        mItems[position]?.contentType?.let {
            if (it == "F" || it == "P" || it == "V") {
                holder.apply {
                    mThumbnail?.let {
                        Glide.with(fragment).clear(it)
                        mThumbnail?.setImageDrawable(null)
                        setIsRecyclable(false)
                    }
                }
            }
        }


        holder.bindData(mItems[position])
    }

    override fun getItemCount(): Int = mItems.size
    /**
     * The item id is sentAt, the same key DiffCallback uses to match old and new items.
     */
    override fun getItemId(position: Int): Long {
        return mItems[position].sentAt
    }

    /**
     * Both lists go through MessageHistory.groupMessages, and requireNoNulls throws if either list
     * contains a null element. The diff is computed between the grouped old list and the grouped
     * new list, then dispatched, and only after that is mItems filled again. The grouped list is
     * returned so the caller sees exactly what is displayed.
     */
    fun update(newData: List<Message>): List<Message> {
        val oldData = MessageHistory.groupMessages(mItems.requireNoNulls())
        val newDataAdjusted = MessageHistory.groupMessages(newData.requireNoNulls())
        mItems.clear()
        val result = DiffUtil.calculateDiff(DiffCallback(newDataAdjusted, oldData))
        result.dispatchUpdatesTo(this)
        mItems.addAll(newDataAdjusted)
        return newDataAdjusted
    }

    /**
     * Resolves the platform's indeterminate progress drawable from the Widget_ProgressBar style.
     * The finally block recycles the TypedArray even though the return sits inside the try.
     */
    private val progressBarIndeterminate: Drawable?
        get() {
            val attrs = intArrayOf(android.R.attr.indeterminateDrawable)
            val ta = App.ctx.obtainStyledAttributes(
                android.R.style.Widget_ProgressBar, attrs
            )
            try {
                return ta.getDrawable(0)
            } finally {
                ta.recycle()
            }
        }

    inner class DiffCallback(
        var newMessages: List<Message>,
        var oldMessages: List<Message>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldMessages.size

        override fun getNewListSize(): Int = newMessages.size

        /**
         * Two entries are the same message when their sentAt values match, so messages with equal
         * sentAt are treated as one item by the diff.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldMessages[oldItemPosition].sentAt == newMessages[newItemPosition].sentAt
        }

        /**
         * Only viewType and isSent are compared, so a regrouping or a change in delivery state
         * triggers a rebind. A change in the text alone does not.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val sameViewType =
                oldMessages[oldItemPosition].viewType == newMessages[newItemPosition].viewType
            val sameSentStatus = oldMessages[oldItemPosition].isSent == newMessages[newItemPosition].isSent
            return sameViewType && sameSentStatus
        }
    }

    /**
     * type is fixed when the holder is created. init looks up the message widgets for types 1–8
     * and only the date text for type 9, which is why those other fields are nullable.
     */
    inner class MessageViewHolder(var view: View, val type: Int) :
        RecyclerView.ViewHolder(
            view
        ) {

        private val mType = type
        var mRoot: ConstraintLayout
        var mMessage: Message? = null
        var mSender: TextView? = null
        var mBubble: TextView? = null
        var mTimestamp: TextView? = null
        var mThumbnail: ImageView? = null
        var mThumbnailOutline: View? = null
        var mPlayButton: ImageView? = null
        var mThumbnailProgress: ProgressBar? = null
        var dateTextView: TextView? = null

        /**
         * Once set to true, this flag is never reset in the shown code.
         */
        var isMedia = false

        init {
            var manufacturer = Build.MANUFACTURER
            mRoot = itemView.findViewById(R.id.root)
            if (mType != 9) {
                mRoot.setOnClickListener {
                }
                mSender = itemView.findViewById(R.id.message_sender)
                mBubble = itemView.findViewById(R.id.message_bubble)
                mTimestamp = itemView.findViewById(R.id.message_timestamp)
                mThumbnail = itemView.findViewById(R.id.message_thumbnail)
                mThumbnailOutline = itemView.findViewById(R.id.message_thumbnail_outline)
                mPlayButton = itemView.findViewById(R.id.play_button)
                mThumbnailProgress = itemView.findViewById(R.id.thumbnail_progress_bar)
            } else {
                dateTextView = itemView.findViewById(R.id.date)
            }
        }

        /**
         * For message rows the message must be non-null, because text and timestamp are read with
         * !!.
         */
        fun bindData(message: Message?) {
            this.mMessage = message
            // handleType must run before the content is filled so that the sender and timestamp
            // visibility match the row's group position.
            handleType()

            if (mType != 9) {
                mBubble?.text = mMessage!!.text
                // Looks up the display name by senderId. Only photo ('P') and video ('V') content
                // switch the row to the thumbnail layout; file ('F') messages keep the text
                // bubble.
                mMessage?.let { message ->
                    userDetails[message.senderId.orEmpty()]?.let { user ->
                        mSender?.text = user.getFullName()
                    }
                    message.contentType?.let {
                        if (it == "P" || it == "V") {
                            isMedia = true
                        }
                    }
                }

                // When no profile exists for the sender, the raw senderId is shown in place of a
                // name.
                if (userDetails[message?.senderId.orEmpty()] == null) {
                    setSenderEmail(message?.senderId)
                }
                mTimestamp?.text = mMessage!!.timestamp

                // Unsent messages are drawn at half opacity and return to full opacity once isSent
                // is true.
                if (mMessage!!.isSent) {
                    mBubble?.alpha = 1f
                } else {
                    mBubble?.alpha = 0.5f
                }

                // Media rows hide the text bubble and show the thumbnail with its progress bar,
                // which stays visible until Glide reports success.
                if (isMedia) {
                    mThumbnailProgress?.visibility = View.VISIBLE
                    mBubble?.visibility = View.GONE
                    mThumbnail?.visibility = View.VISIBLE
                    mThumbnailOutline?.visibility = View.VISIBLE
                    // Outside a chat room the thumbnail uses the black video bubble; inside a chat
                    // room it uses the green sent bubble. In both cases the same drawable backs
                    // both the outline and the thumbnail.
                    if (!inChatRoom) {
                        val drawable = ActivityCompat.getDrawable(
                            App.ctx,
                            R.drawable.message_sent_bubble_video_black
                        )


                        mThumbnailOutline?.background = drawable
                        mThumbnail?.background = drawable
                    } else {
                        val drawable = ActivityCompat.getDrawable(
                            App.ctx,
                            R.drawable.message_sent_bubble_green
                        )


                        mThumbnailOutline?.background = drawable
                        mThumbnail?.background = drawable
                    }
                    // clipToOutline makes the thumbnail take the rounded shape of its background
                    // drawable.
                    mThumbnail?.clipToOutline = true

                    mMessage?.let {
                        if (it.contentType == "V") {
                            mPlayButton?.visibility = View.VISIBLE
                        } else {
                            mPlayButton?.visibility = View.GONE
                        }
                    }

                    // The message text is passed as the object key. The lookup starts a coroutine
                    // and returns right away, so the thumbnail fills in after bindData returns.
                    mMessage?.let {
                        mMessage?.text?.let { id ->
                            getThumbnailImageForMessage(id, this, it.contentType)
                        }
                    }
                } else {
                    // Non-media rows cancel any thumbnail load and hide all media views.
                    // mThumbnail must exist in both message layouts for the !! here.
                    Glide.with(this@ChatAdapter.fragment).clear(mThumbnail!!)
                    mBubble?.visibility = View.VISIBLE
                    mThumbnail?.visibility = View.GONE
                    mThumbnailOutline?.visibility = View.GONE
                    mThumbnailProgress?.visibility = View.GONE
                }

            } else {
                dateTextView?.let {
                    // Header rows format the message's sentAt with Helper.parseDateTimeForHeader.
                    message?.sentAt?.let { dateTime ->
                        it.text = Helper.parseDateTimeForHeader(dateTime)
                    }
                }
            }
        }

        /**
         * Runs on the main dispatcher and suspends while signing on IO. It then loads the
         * thumbnail into the given holder and installs the tap handler that opens the original.
         */
        private fun getThumbnailImageForMessage(
            id: String,
            messageViewHolder: MessageViewHolder,
            contentType: String
        ) = uiScope.launch {

            // Up to 3 retries and 35,000 ms connect and socket timeouts apply to every S3 call
            // made with this configuration.
            var csCognitoClientConfiguration = ClientConfiguration()
            csCognitoClientConfiguration.maxErrorRetry = 3
            csCognitoClientConfiguration.connectionTimeout = 35 * 1000
            csCognitoClientConfiguration.socketTimeout = 35 * 1000


            val provider = CognitoCredentialsProvider(
                "us-east-1:00000000-0000-0000-0000-000000000000",
                Regions.US_EAST_1
            )

            // If no project is enabled, the coroutine ends here: no thumbnail is loaded and no
            // click handler is set.
            val project = ProjectRepository(ProjectDao()).getEnabledProject() ?: return@launch

            var csCognitoAmazonS3Client = AmazonS3Client(
                provider,
                Region.getRegion(Regions.US_EAST_1), csCognitoClientConfiguration
            )

            // Turns the percent escapes back into the stored key. For example, "a%20b%26c.mov"
            // becomes "a b&c.mov"; escapes not in the list, such as %2C, go in the final decode.
            var pathOriginal = id.replace("%26", "&")
                .replace("%20", " ")
                .replace("%3B", ";")
                .replace("%3A", ":")
                .replace("%40", "@")
                .replace("%21", "!")
                .replace("%2A", "*")
                .replace("%27", "'")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%3F", "?")
                .replace("%3D", "=")
                .replace("%24", "$")
                .replace("%23", "#")
                .replace("%5B", "[")
                .replace("%5D", "]")
                .let { URLDecoder.decode(it, "UTF-8") }

            // The whole key with each "/" as "_" names the cached video file, so videos of the
            // same name in different folders are kept apart.
            val parts = pathOriginal.split("/")
            // For example, the key "chat/Original/clip.mov" gives the file name
            // "chat_Original_clip.mov".
            val fileName = parts.joinToString("_")

            // The thumbnail key is derived from the original key, so "chat/Original/clip.mov"
            // becomes "chat/Thumbnail/clip.png". Both extension replacements apply anywhere in the
            // key.
            var pathThumbnail = pathOriginal.replace("/Original/", "/Thumbnail/")
                .replace(".mov", ".png")
                .replace(".mp4", ".png")

            var s3FileURL: String? = null
            var url: String? = null

            // The presigned URLs are generated on the IO dispatcher; the results are written to
            // the outer variables and read only after await().
            val networkJob = async(networkDispatcher) {
                csCognitoAmazonS3Client = AmazonS3Client(
                    provider,
                    Region.getRegion(Regions.US_EAST_1), csCognitoClientConfiguration
                )

                val expiration = Date()
                var msec: Long = expiration.getTime()
                msec += (60 * 60 * 24 * 60).toLong()
                expiration.setTime(msec)

                // This link is the one Glide loads; it points at the derived thumbnail key in the
                // bucket.
                s3FileURL =
                    csCognitoAmazonS3Client.generatePresignedUrl(
                        "onstation2.0-east2",
                        pathThumbnail,
                        expiration
                    ).toString()

                val expirationBig = Date()
                var msecBig: Long = expirationBig.getTime()
                msecBig += (60 * 60 * 24 * 60).toLong()
                expirationBig.setTime(msecBig)

                url =
                    csCognitoAmazonS3Client.generatePresignedUrl(
                        "onstation2.0-east2", pathOriginal,
                        expirationBig
                    ).toString()
            }

            // The thumbnail request must wait here, because s3FileURL is null until the network
            // job has finished.
            networkJob.await()

            log { "\nloading file: $pathThumbnail\nid:$id\n" }

            // A load starts only after signing, so the holder passed in receives the image even if
            // it has been bound again in the meantime.
            Glide
                .with(App.ctx)
                .load(CustomGlideUrl(s3FileURL.toString(), pathThumbnail))
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide go on to show the error drawable. The progress
                    // bar is not hidden on failure.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        log { "aaa failed $pathThumbnail" }
                        return false
                    }

                    // Returning false lets Glide set the image itself; this callback only hides
                    // the progress bar.
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        log { "aaa success $pathThumbnail" }
                        mThumbnailProgress?.visibility = View.GONE
                        return false
                    }
                })
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(
                            15, 5, RoundedCornersTransformation.CornerType.ALL
                        )
                    )
                )
                .error(ContextCompat.getDrawable(App.ctx, R.drawable.button_cancel))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(messageViewHolder.mThumbnail!!)

            // The link for the full image is signed at bind time, so it is valid for 7 days after
            // the row was bound, the longest a SigV4 presigned link may last.
            val expiration = Date()
            var msec: Long = expiration.getTime()
            msec += (60 * 60 * 24 * 7).toLong() * 1000
            expiration.setTime(msec)
            val sourceImageUrl =
                csCognitoAmazonS3Client.generatePresignedUrl(
                    "onstation2.0-east2", pathOriginal,
                    expiration
                ).toString()

            // The listener captures sourceImageUrl, pathOriginal and fileName from this bind, so a
            // tap always opens the media that was signed for it.
            messageViewHolder.mThumbnail!!.setOnClickListener {
                // Outside a chat room, taps on the thumbnail do nothing.
                if (!inChatRoom) {
                    return@setOnClickListener
                }

                // clearGraphicsOverlays is broadcast before any navigation, for both photos and
                // videos.
                LocalBroadcastManager.getInstance(App.ctx)
                    .sendBroadcast(Intent("clearGraphicsOverlays"))

                // Photos open straight from the presigned original link; nothing is downloaded on
                // the device.
                if (contentType == "P") {
                    var bundle = Bundle()
                    bundle.putString("url", sourceImageUrl)
                    bundle.putString("type", contentType)
                    it.findNavController().navigate(
                        R.id.fragment_media_viewer,
                        bundle
                    )
                } else if (contentType == "V") {
                    // For videos, a "show" broadcast is sent before the download and a "dismiss"
                    // broadcast after it, whether or not the download succeeded.
                    uiScope.launch {
                        LocalBroadcastManager.getInstance(App.ctx)
                            .sendBroadcast(Intent("show"))

                        var jobErrored = false
                        // Any ".png" in the original key is requested as ".mp4"; other keys are
                        // fetched unchanged.
                        val fileNameVideo =
                            pathOriginal.replace(".png", ".mp4")

                        // jobErrored is set inside this job and read only after await(), so its
                        // value is final when it is checked.
                        val downloadJob = async(defaultDispatcher) {
                            try {
                                val res = csCognitoAmazonS3Client.getObject(
                                    "onstation2.0-east2",
                                    fileNameVideo
                                )
                                // The object's stream is closed whether or not it is read.
                                res.objectContent.use { objectData ->
                                    // The cache file is named by the whole key. When a file of that
                                    // name exists it is reused as is, though the object is still
                                    // requested first.
                                    val file = File(App.ctx.cacheDir, fileName)
                                    if (!file.exists()) {
                                        // Buffer size is what the stream reports as available, capped
                                        // at 1,048,576 bytes, but at least DEFAULT_BUFFER_SIZE.
                                        val buffer = ByteArray(
                                            kotlin.math.min(
                                                objectData.available(),
                                                1024 * 1024
                                            ).coerceAtLeast(DEFAULT_BUFFER_SIZE)
                                        )
                                        // The video is written to a part file that takes the cache
                                        // name only once it is complete.
                                        val part = File(App.ctx.cacheDir, "$fileName.part")
                                        FileOutputStream(
                                            part
                                        ).use { myOutput ->
                                            var bytesRead: Int
                                            // This copies until read returns -1, writing only the
                                            // bytes read in each pass. An exception during the
                                            // copy leaves just the .part file, so a later tap
                                            // downloads the video again and overwrites it.
                                            while (objectData.read(buffer)
                                                    .also { bytesRead = it } != -1
                                            ) {
                                                myOutput.write(buffer, 0, bytesRead)
                                            }
                                            myOutput.flush()
                                        }
                                        part.renameTo(file)
                                    }
                                }
                            } catch (exception: Exception) {
                                // Any failure, from the S3 request or from file I/O, is logged and
                                // flagged, so the viewer is not opened.
                                e { exception }
                                jobErrored = true
                            }
                        }

                        downloadJob.await()

                        LocalBroadcastManager.getInstance(App.ctx)
                            .sendBroadcast(Intent("dismiss"))
                        // On success the viewer receives the cache file name, not a URL. It must
                        // resolve that name against the same cache directory.
                        if (!jobErrored) {
                            var bundle = Bundle()
                            bundle.putString("name", fileName)
                            bundle.putString("type", contentType)
                            it.findNavController().navigate(
                                R.id.fragment_media_viewer,
                                bundle
                            )
                        } else {
                            toastError("Error downloading file.")
                        }
                    }
                } else {
                    toast("Content type not supported")
                }
            }
        }

        /**
         * Every message type keeps the sender visible. Types 1, 4, 5 and 8 show the timestamp,
         * types 2, 3, 6 and 7 hide it, and type 9 changes nothing.
         */
        private fun handleType() {
            when (mType) {
                1, 5 -> {
                    mSender?.visibility = View.VISIBLE
                    mTimestamp?.visibility = View.VISIBLE
                }
                2, 6 -> {
                    mSender?.visibility = View.VISIBLE
                    mTimestamp?.visibility = View.GONE
                }
                3, 7 -> {
                    mSender?.visibility = View.VISIBLE
                    mTimestamp?.visibility = View.GONE
                }
                4, 8 -> {
                    mSender?.visibility = View.VISIBLE
                    mTimestamp?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Only a non-null sender id replaces the sender text; a null id leaves the previous text
         * in place.
         */
        private fun setSenderEmail(mMessageSender: String?) {
            mMessageSender?.let { email ->
                mSender?.text = email
            }
        }
    }

    // Displays a Dialog with the current message's info
    private fun showMessageInfoDialog(context: Context, message: Message?) {
        // Builds an HTML string of labelled fields and throws if message is null. sentAt is
        // divided by Message.TIMESTAMP_DIVIDER before both the absolute and the relative time are
        // formatted.
        val infoDialogString: String =
            "" + AndroidUtils.emphasizeText("Sender: ") + message!!.senderId +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("Date time: ") +
                    Helper.parseDateTime(message.sentAt / Message.TIMESTAMP_DIVIDER) +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("Relative: ") +
                    Helper.getRelativeTime(message.sentAt / Message.TIMESTAMP_DIVIDER) +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("Own message: ") +
                    message.isOwnMessage +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("View type: ") +
                    message.viewType +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("Is sent: ") +
                    message.isSent +
                    AndroidUtils.newLine() + AndroidUtils.emphasizeText("Message type: ") +
                    message.type +
                    AndroidUtils.newLine() +
                    AndroidUtils.emphasizeText("Text: ") +
                    message.text + AndroidUtils.newLine()
        // The Close button has an empty handler; AlertDialog closes itself when one of its buttons
        // is pressed.
        val infoDialog: AlertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.message_info)
            .setMessage(Html.fromHtml(infoDialogString))
            .setPositiveButton(stringRes(R.string.close)) { dialog, which -> }
            .create()
        infoDialog.show()
    }
}
