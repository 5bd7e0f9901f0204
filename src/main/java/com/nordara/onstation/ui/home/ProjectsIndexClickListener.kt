/*
 * Downloads the projects index from S3 when the view is clicked, and opens the fragment's project
 * code dialog only after the transfer reports COMPLETED. Progress updates are ignored. On error,
 * the failure is logged, a toast is shown and the code dialog is dismissed.
 */
package com.nordara.onstation.ui.home

import android.view.View
import android.view.WindowManager
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.toastError

class ProjectsIndexClickListener(private val fragment: ProjectsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        S3Utils.getProjectsIndex(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                // Every state other than COMPLETED is ignored here.
                if (state == TransferState.COMPLETED) {
                    log { "Projects index downloaded" }
                    fragment.projectCodeDialog?.show()
                    // Let the dialog take focus so the keyboard can show for code entry
                    fragment.projectCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    fragment.projectCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                    fragment.projectCodeDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {}

            // The failure is logged only when an exception is given. The toast and the dismissal
            // follow in every case.
            override fun onError(id: Int, ex: Exception?) {
                if (ex != null) {
                    e { Exception("Projects index download failed: ${ex.message}") }
                }
                ex!!.printStackTrace()
                toastError("Project list is unavailable. Please try again later.")
                fragment.projectCodeDialog?.dismiss()
            }
        })
    }
}
