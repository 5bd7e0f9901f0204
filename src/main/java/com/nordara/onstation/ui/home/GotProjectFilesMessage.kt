/*
 * Fixed message text that holds no state, so one shared instance serves all callers.
 */
package com.nordara.onstation.ui.home

internal object GotProjectFilesMessage : () -> String {
    override fun invoke(): String {
        return "Got project specific files"
    }
}
