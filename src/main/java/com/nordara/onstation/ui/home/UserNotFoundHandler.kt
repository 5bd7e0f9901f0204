/*
 * Serves as a failure callback that logs and toasts the same user-not-found message whenever it is
 * invoked.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.log
import com.nordara.onstation.toastError

object  UserNotFoundHandler:()-> Unit {
    override fun invoke() {
        log { "User information not found" }
        toastError("User information not found")
    }
}
