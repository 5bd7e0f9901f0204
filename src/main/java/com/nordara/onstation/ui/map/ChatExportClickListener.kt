/*
 * Builds one text body, the flag title followed by one line per message, and sends it through an
 * ACTION_SEND chooser.
 */
package com.nordara.onstation.ui.map

import android.content.Intent
import android.view.View

/**
 * Exports the flag's chat: its title and the messages the chat holds (sender, time, text; a photo or
 * video message carries its link as text), handed to the share sheet as plain text.
 */
internal fun ChatFragment.exportClickListener(): View.OnClickListener = View.OnClickListener {
    // The list is copied under the same lock ChatHistoryCallback uses, so a concurrent refill
    // cannot change it while the lines are built. Each line reads firstName (timestamp): text.
    val lines = synchronized(mMessages) { mMessages.toList() }.map { "${it.firstName} (${it.timestamp}): ${it.text}" }
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, kFlag?.title)
    intent.putExtra(Intent.EXTRA_TEXT, (listOf(kFlag?.title) + lines).joinToString("\n"))
    startActivity(Intent.createChooser(intent, "Share with..."))
}
