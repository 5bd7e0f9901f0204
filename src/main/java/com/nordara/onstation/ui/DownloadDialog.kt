/*
 * Shows an untitled, non-cancelable dialog over a transparent window background. Its cancel icon
 * broadcasts CANCEL_DOWNLOAD through LocalBroadcastManager, and the dialog does not dismiss itself
 * on that click.
 */
package com.nordara.onstation.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.nordara.onstation.App
import com.nordara.onstation.R

class DownloadDialog(activity: Activity): Dialog(activity) {

    companion object {
        const val CANCEL_DOWNLOAD = "cancel_download"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.download_dialog)

        // Back presses and taps outside the dialog do not close it.
        setCancelable(false)

        val cancel = findViewById<ImageView>(R.id.cancel)
        cancel.setOnClickListener {
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent(CANCEL_DOWNLOAD))
        }
    }

}
