package com.nordara.onstation.ui.map

import android.view.View
import com.nordara.onstation.notImplemented

/**
 * Shared click listener for controls whose action calls notImplemented().
 */
internal object NotImplementedClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        notImplemented()
    }
}
