/*
 * Reports that no project matches the entered code: a toast for the user, a second toast inside
 * runDebug, and a log line.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.log
import com.nordara.onstation.runDebug
import com.nordara.onstation.toastError

class EnteredCodeNotFoundAction(private val enteredCode: String) {
    fun run() {
        toastError("Unable to find project with code $enteredCode")
        runDebug { toastError("Project code not found in DynamoDB") }
        log { "Project code not found in DynamoDB" }
    }
}
