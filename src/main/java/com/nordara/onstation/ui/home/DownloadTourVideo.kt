/*
 * Downloads the tour video from S3 into the app's cache directory and drives the fragment's
 * progress dialog from the transfer callbacks. When the transfer completes, the dialog is closed
 * and its progress reset, and navigation goes to the tour screen. A transfer error closes the
 * dialog and shows a toast, while an exception thrown when the download starts only shows the
 * toast and logs it.
 */
package com.nordara.onstation.ui.home

import androidx.navigation.fragment.findNavController
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.github.lzyzsd.circleprogress.DonutProgress
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.e
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.DownloadDialog
import kotlin.math.round

suspend fun downloadTourVideo(fragment: ProjectsFragment, s3fileName: String, fileNameToSaveAs: String) {
    try {
        S3Utils.downloadWithTransferUtility(App.ctx.cacheDir.toString(), s3fileName, fileNameToSaveAs, object : TransferListener {
            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                // Records the transfer id on the fragment on every progress update.
                fragment.tourVideoDownloadId = id
                // For example, 2,500,000 of 10,000,000 bytes gives 0.25, which becomes 25 after
                // scaling and rounding.
                val fraction: Float = current.toFloat() / total.toFloat()
                val percentage = fraction * 100
                fragment.downloadingTourVideoDialog?.findViewById<DonutProgress>(R.id.file_download_progress)?.setProgress(round(percentage).toInt())
            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                if (state == TransferState.COMPLETED) {
                    fragment.downloadingTourVideoDialog?.dismiss()
                    // Resets the progress ring so the dialog starts from zero the next time it is
                    // shown.
                    fragment.downloadingTourVideoDialog?.findViewById<DonutProgress>(R.id.file_download_progress)?.setProgress(0)
                    fragment.findNavController().navigate(R.id.fragment_tour_onstation)
                }
            }

            override fun onError(id: Int, ex: Exception?) {
                fragment.downloadingTourVideoDialog?.dismiss()
                toastError("Unable to download OnStation tour video")
                e { Exception(ex) }
            }
        })
    } catch (ex: Exception) {
        toastError("Unable to download OnStation tour video")
        e { ex }
    }
}
