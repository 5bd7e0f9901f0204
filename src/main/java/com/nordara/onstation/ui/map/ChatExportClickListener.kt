package com.nordara.onstation.ui.map

import android.view.View

/**
 * Export of a chat is not available yet; the button says so.
 */
internal fun exportClickListener(): View.OnClickListener = NotImplementedClickListener
