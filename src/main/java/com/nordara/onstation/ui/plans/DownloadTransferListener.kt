/*
 * Reacts to a transfer started by a ConfirmDownloadClickListener, reading that listener's
 * fragment, view and file name. Progress updates record the transfer in the fragment and drive its
 * progress dialog. Completion greys the row's text and broadcasts the file name locally. Errors
 * are logged and shown as a toast.
 */
package com.nordara.onstation.ui.plans

import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.e
import com.nordara.onstation.toastError

class DownloadTransferListener(private val listener: ConfirmDownloadClickListener) : TransferListener {
    val TAG = "TransferListener"
    override fun onStateChanged(id: Int, state: TransferState) {
        if (TransferState.COMPLETED == state){
            // The null-safe call skips recoloring when the row has no such text view.
            listener.view.findViewById<TextView>(R.id.recycler_item_text)
                ?.setTextColor(ContextCompat.getColor(App.ctx, R.color.dark_gray))
            // Receivers registered for "download_complete" get the short file name in the
            // "file_name" extra.
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("download_complete").putExtra("file_name",
                listener.fileName))
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        // For example, 512 of 2048 bytes gives 25.0.
        val percentage = (bytesCurrent.toFloat() / bytesTotal) * 100
        // The transfer and its file are kept for the download dialog's cancel.
        listener.fragment.downloadId = id
        listener.fragment.downloadFileName = listener.fileName
        // Show the progress dialog when the download starts
        if (percentage.toInt() == 0)
            listener.fragment.downloadDialog?.show()
        listener.fragment.incrementProgress(percentage)
    }

    override fun onError(id: Int, ex: Exception) {
        e { ex }
        toastError("Error downloading " + listener.fileName)
    }
}
