/*
 * Builds its whole view in code, with no layout file: a black FrameLayout that holds either a
 * Glide-loaded ImageView or a VideoView with playback controls, chosen by the "type" argument.
 * Missing arguments or any other type value leave a plain black screen.
 */
package com.nordara.onstation.ui.map

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.nordara.onstation.App
import java.io.File

/**
 * Full-screen viewer for a chat photo or video, opened from a chat thumbnail. Arguments: "type"
 * "P" with "url" (a presigned link to the photo), or "V" with "name" (the video's file in the
 * cache directory).
 */
class MediaViewerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = FrameLayout(requireContext()).apply { setBackgroundColor(Color.BLACK) }
        val args = arguments ?: return root
        when (args.getString("type")) {
            "P" -> {
                val image = ImageView(requireContext()).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                root.addView(image, FrameLayout.LayoutParams(MATCH, MATCH))
                // Glide ties the load to this fragment, so the load follows the fragment's
                // lifecycle.
                Glide.with(this).load(args.getString("url")).into(image)
            }
            "V" -> {
                val video = VideoView(requireContext())
                // WRAP height with CENTER gravity places the video in the vertical middle of the
                // black frame.
                root.addView(video, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))
                val controller = MediaController(requireContext())
                // Anchoring to the VideoView puts the controls over the video.
                controller.setAnchorView(video)
                video.setMediaController(controller)
                video.setVideoURI(Uri.fromFile(File(App.ctx.cacheDir, args.getString("name").orEmpty())))
                // Playback starts only once the player has prepared the file.
                video.setOnPreparedListener { video.start() }
            }
        }
        return root
    }

    /**
     * Short names for the two LayoutParams sizes used above.
     */
    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
