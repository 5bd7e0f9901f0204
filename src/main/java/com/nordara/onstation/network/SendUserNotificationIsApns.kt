/*
 * Builds a log line that states whether the APNS path is in use.
 */
package com.nordara.onstation.network

class SendUserNotificationIsApns(private val isApns: Boolean) : () -> String {
    override fun invoke(): String {
        return "isAPNS $isApns"
    }

}
