/*
 * Lazy log message giving the flag-user scan's result count; the count is read only when the
 * message is invoked.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList
import com.nordara.onstation.data.dynamodb.FlagUserAWS

internal class FlagUsersLoadedMessage(val list: PaginatedScanList<FlagUserAWS>) : () -> String {
    override fun invoke(): String {
        return "got all users on this flag, list size: " + list.size
    }
}
