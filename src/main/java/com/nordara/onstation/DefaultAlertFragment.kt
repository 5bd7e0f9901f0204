/*
 * Holds one process-wide start time for session idleness. It is first set when the companion is
 * first used. Because the setter is private, only resetSessionTimerFromOutside can move it, and
 * only to the current time.
 */
package com.nordara.onstation

import androidx.fragment.app.DialogFragment

/**
 * Alert dialog fragment that also keeps the idle-session timer.
 */
class DefaultAlertFragment : DialogFragment() {

    companion object {
        /**
         * When the current session's idle time started counting, in milliseconds.
         */
        var sessionTimerStart: Long = System.currentTimeMillis()
            private set

        fun resetSessionTimerFromOutside() {
            sessionTimerStart = System.currentTimeMillis()
        }
    }
}
