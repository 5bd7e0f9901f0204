/*
 * One stateless instance can be shared by every callout, and its click handler is empty.
 */
package com.nordara.onstation.ui.map

import android.view.View

/**
 * Listener of the callout's close button on the details tab: it takes the click so the tap does
 * not reach the map under the callout, and changes nothing.
 */
internal object CalloutIgnoreClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
