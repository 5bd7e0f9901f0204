/*
 * Builds a log line holding the notification body, with each double quote backslash-escaped.
 */
package com.nordara.onstation.network

class SendUserNotificationBody(private val notificationBody: String) :
    () -> String {
    override fun invoke(): String {
        return "notie body ${notificationBody.replace("\"", "\\\"")}"
    }
}
