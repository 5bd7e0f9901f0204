/*
 * Opens the tour screen when the tour video is already cached, and otherwise shows the fragment's
 * download dialog and starts fetching the video in the background. The cache file name checked
 * here matches the name the download saves as, so once that file exists, later clicks navigate
 * instead of downloading again.
 */
package com.nordara.onstation.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.App
import com.nordara.onstation.R
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class TourVideoClickListener(private val fragment: ProjectsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (File(App.ctx.cacheDir, "onstation_commercial.m4v").exists()) {
            fragment.findNavController().navigate(R.id.fragment_tour_onstation)
        } else {
            // Every dialog call is null-safe, so without a dialog the download still starts, just
            // with no progress UI.
            fragment.downloadingTourVideoDialog?.setCancelable(false)
            fragment.downloadingTourVideoDialog?.show()
            fragment.downloadingTourVideoDialog?.findViewById<TextView>(R.id.downloading_text)?.text = "Downloading tour video..."
            fragment.downloadingTourVideoDialog?.findViewById<ImageView>(R.id.download_icon)?.visibility = View.VISIBLE
            val s3fileName = "OnStation Videos/OnStation Commercial .m4v"
            val fileNameToSaveAs = "onstation_commercial.m4v"
            fragment.uiScope.launch {
                // Download runs on the background dispatcher as a child of this coroutine
                val downloadFileJob = async(fragment.defaultDispatcher) {
                    fragment.downloadFile(s3fileName, fileNameToSaveAs)
                }
                downloadFileJob.await()
            }
        }
    }
}
