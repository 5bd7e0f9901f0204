package com.nordara.onstation.ui.map

import android.view.View
import com.nordara.onstation.notImplemented

/**
 * Shared click listener for controls whose action calls notImplemented().
 * This shared click listener passes every click to notImplemented().
 */
object NotImplementedClickListener : View.OnClickListener {
  override fun onClick(p0: View?) {
    notImplemented()
  }
}
