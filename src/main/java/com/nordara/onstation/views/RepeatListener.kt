/*
 * Drives repeated clicks from one Runnable on a main-looper Handler. Touch-down clicks at once and
 * schedules the Runnable, which reschedules itself before each click. Touch-up or cancel removes
 * it. touchedView also acts as the switch: a tick that finds it null stops the chain.
 */
package com.nordara.onstation.views

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener for a held button: the click runs once on touch-down, again after
 * initialInterval ms, and then every normalInterval ms until the finger lifts or the touch is
 * cancelled.
 */
class RepeatListener(
    private val initialInterval: Int,
    private val normalInterval: Int,
    private val clickListener: View.OnClickListener
) : View.OnTouchListener {

    private val handler = Handler(Looper.getMainLooper())
    private var touchedView: View? = null

    private val handlerRunnable: Runnable = object : Runnable {
        override fun run() {
            val view = touchedView ?: return
            // Posting before the click keeps successive ticks normalInterval apart, however long
            // the click itself takes.
            handler.postDelayed(this, normalInterval.toLong())
            clickListener.onClick(view)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                // Pending ticks are cleared first, so a second touch-down never leaves two chains
                // of repeats running.
                handler.removeCallbacks(handlerRunnable)
                handler.postDelayed(handlerRunnable, initialInterval.toLong())
                touchedView = view
                view.isPressed = true
                clickListener.onClick(view)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(handlerRunnable)
                touchedView?.isPressed = false
                touchedView = null
                return true
            }
        }
        return false
    }
}
