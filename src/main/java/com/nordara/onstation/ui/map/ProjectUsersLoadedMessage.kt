/*
 * Lazy log message giving the project-user scan's result count; the list is read only when the
 * message is invoked.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList
import com.nordara.onstation.data.dynamodb.UserProjectAWS

internal class ProjectUsersLoadedMessage(val list: PaginatedScanList<UserProjectAWS>): () -> String {
    override fun invoke(): String {
        return "got all users on this projects, list size: " + list.size
    }
}
