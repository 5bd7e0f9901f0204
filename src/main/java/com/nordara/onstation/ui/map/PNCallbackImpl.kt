/*
 * Adapts a PubNub publish callback for a single video message. Construction logs the saved name
 * and creates a VideoMessagePublishCallback tied to the task's chat fragment. Each response is
 * logged as sent or unsent according to status.isError and then forwarded unchanged to that
 * callback.
 */
package com.nordara.onstation.ui.map

import android.media.MediaMetadataRetriever
import com.nordara.onstation.data.Project
import com.nordara.onstation.log
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Publish callback of a video message: logs the outcome and hands the result to
 * VideoMessagePublishCallback, which updates the chat. message is the published text, kept as an
 * unsent message when publishing fails.
 */
internal class PNCallbackImpl(
    message: String,
    private val file: File,
    private val retriever: MediaMetadataRetriever,
    private val fileName: String,
    private val thumbnailFileName: String,
    private val fullKPath: String,
    private val fullKThumbnailPath: String,
    private val enabledProject: Project,
    task: SendVideoMessageTask,
    private val scope: CoroutineScope
) : PNCallback<PNPublishResult>() {

    /**
     * Created once per instance, so every response goes to the same delegate.
     */
    private val publishCallback = VideoMessagePublishCallback(message, task.chatFragment)

    init {
        log(SaveNameLogMessage(message))
    }

    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
        // The log is written before the result is forwarded, so it appears even if the delegate
        // throws.
        log(if (status.isError) UnsentVideoMessageLog else SentVideoMessageLog)
        publishCallback.onResponse(result, status)
    }
}
