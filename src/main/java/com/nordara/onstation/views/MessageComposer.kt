/*
 * Builds a horizontal row holding one EditText that takes all the spare width. Sending is wired
 * only when the host passes its button to setSendButton; each click reads the text, empties the
 * field and hands the text to whichever Listener is set at that moment.
 */
package com.nordara.onstation.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Text input of the chat screen. The send button lives outside the composer and is handed over
 * with setSendButton; a tap passes the typed text to the listener and clears the input.
 */
class MessageComposer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface Listener {
        fun onSentClick(message: String)
    }

    private var listener: Listener? = null

    private val input = EditText(context).apply {
        hint = "Type a message"
        maxLines = 4
        background = null
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 1 makes the input fill whatever width the row leaves.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setSendButton(button: ImageView) {
        button.setOnClickListener {
            // The text is read before the field is cleared. An empty input still reaches the
            // listener as "".
            val message = input.text.toString()
            input.text.clear()
            listener?.onSentClick(message)
        }
    }
}
