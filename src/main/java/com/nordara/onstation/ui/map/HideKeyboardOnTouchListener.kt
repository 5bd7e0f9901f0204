/*
 * Touch listener that hides the soft keyboard from the touched view's window on every touch, using
 * the app-wide context's input method manager.
 */
package com.nordara.onstation.ui.map

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.nordara.onstation.App

class HideKeyboardOnTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val inputMethodManager: InputMethodManager? =
            App.ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager!!.hideSoftInputFromWindow(v.windowToken, 0)
        // False leaves the touch unconsumed, so the view still handles it.
        return false
    }
}
