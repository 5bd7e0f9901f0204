/*
 * Supplies notification text as a fixed prefix followed by the trimmed text; a null text throws
 * when invoked.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.data.dynamodb.UserProfileAWS

internal class NotificationTextSupplier(
    private val currentUser: UserProfileAWS?,
    private val text: String?,
    private val chatFragment: ChatFragment,
    private val user: UserProfileAWS?,
    private val bodySuffix: String?,
) : () -> String {
    override fun invoke(): String {
        return "012345 token val" + text!!.trim()
    }
}
