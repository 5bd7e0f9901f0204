/*
 * onCreateView builds a black FrameLayout that holds one centred VideoView. onViewCreated then
 * wires that VideoView and starts it, so the two methods depend on that layout.
 */
package com.nordara.onstation.ui.home

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.App
import java.io.File

/**
 * Plays the OnStation tour video that the Projects tab downloaded into the cache. When the video
 * ends, the Projects tab is shown again.
 */
class TourVideoFragment : Fragment() {

    companion object {
        /**
         * This must match the name the Projects tab gives the file when it saves it to the cache
         * directory.
         */
        const val TOUR_VIDEO_FILE_NAME = "onstation_commercial.m4v"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = FrameLayout(requireContext())
        root.setBackgroundColor(Color.BLACK)
        val videoView = VideoView(requireContext())
        root.addView(videoView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child 0 is the VideoView added in onCreateView; adding a view before it would break this
        // cast.
        val videoView = (view as ViewGroup).getChildAt(0) as VideoView
        val mediaController = MediaController(requireContext())
        // Anchored to the video, so the play and seek controls appear over it when it is tapped.
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(Uri.fromFile(File(App.ctx.cacheDir, TOUR_VIDEO_FILE_NAME)))
        videoView.setOnCompletionListener {
            // isAdded guards against the fragment having left the screen before playback ends.
            // popBackStack returns to the previous destination.
            if (isAdded) findNavController().popBackStack()
        }
        videoView.start()
    }
}
