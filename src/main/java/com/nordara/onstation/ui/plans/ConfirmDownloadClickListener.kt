/*
 * Sends both file names and a DownloadTransferListener, which reads this listener's fragment, name
 * and view, to S3Utils.downloadWithTransferUtility on click, then dismisses the fragment's dialog.
 */
package com.nordara.onstation.ui.plans

import android.view.View
import com.nordara.onstation.network.S3Utils

class ConfirmDownloadClickListener(
    val fragment: PlansFragment,
    val fullFileName: String,
    val fileName: String,
    val view: View
) :
    View.OnClickListener {

    override fun onClick(it: View) {
        S3Utils.downloadWithTransferUtility(
            null,
            fullFileName,
            fileName,
            DownloadTransferListener(this)
        )
        fragment.dismissDialog()
    }

}
