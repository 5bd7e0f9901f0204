/*
 * Reports Home key presses by watching the close-system-dialogs broadcast. init builds the
 * receiver and filter, startWatch registers them with the held context and stopWatch unregisters
 * them; stopWatch throws unless startWatch ran first.
 */
package com.nordara.onstation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class HomeWatcher(context: Context) {
    var kContext: Context? = null
    var kReceiver: InnerReceiver
    var kFilter: IntentFilter?
    var kListener: OnHomePressedListener? = null
    fun setOnHomePressedListener(listener: OnHomePressedListener) {
        kListener = listener
        // Swaps in a new receiver, so set the listener before startWatch, or stopWatch will
        // unregister one that was never registered.
        kReceiver = InnerReceiver()
    }

    /** 开始监听，注册广播  */
    fun startWatch() {
        if (kContext != null) {
            kContext!!.registerReceiver(kReceiver, kFilter)
        }
    }

    /** 停止监听，注销广播  */
    fun stopWatch() {
        if (kContext != null) {
            kContext!!.unregisterReceiver(kReceiver)
        }
    }

    inner class InnerReceiver : BroadcastReceiver() {
        private val SYSTEM_DIALOG_REASON_KEY = "reason"
        private val SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions"
        private val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        /**
         * Calls onHomePressed only for close-system-dialogs whose reason extra is "homekey" while
         * a listener is set; other reasons, such as "globalactions", and a null intent, action or
         * reason do nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val action =
                if (intent != null) intent!!.getAction() else null
            if (action != null) {
                if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS ) {
                    val reason = intent?.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                    if (reason != null) {
                        if (kListener != null) {
                            if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                                kListener!!.onHomePressed()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "HomeWatcher"
    }

    init {
        kContext = context
        kReceiver = InnerReceiver()
        // Only this action is matched, so the receiver sees no other broadcasts.
        kFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    }
}
