/*
 * A vertical LinearLayout built in code with no layout resource. It holds two centred TextViews
 * with fixed English text: a larger heading over an explanatory line.
 */
package com.nordara.onstation.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown in place of the chat list while a chat has no messages.
 */
class EmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(TextView(context).apply {
            text = "No messages yet"
            // A bare float textSize is in sp, so the heading scales with the user's font-size
            // setting.
            textSize = 18f
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            text = "Send a message, a photo or a video to start the chat on this flag."
            gravity = Gravity.CENTER
        })
    }
}
