/*
 * Describes one item of the DynamoDB Flag table, keyed by createdDate, with nullable text fields
 * and an integer status. A no-argument constructor gives the mapper placeholder values. The
 * shorter constructor builds a new flag with project ID 0 and a generated five-letter code. The
 * companion object holds the status values and the code generator that constructor uses.
 */
package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "Flag")
data class FlagModelAWS(
    var projectId: Int = 0,
    var projectCode: String?,
    var tags: String?,
    var station: String?,
    var alignment: String?,
    var location: String?,
    var title: String?,
    var descriptionText: String?,
    var status: Int = 0,
    @field:DynamoDBHashKey
    var createdDate: Long = 0L,
    var createdBy: String?,
    var ownerName: String?,
    var inviteUsers: String?,
    var lastSeenDate: Long = 0L,
    var flagCode: String?,
    var lastChatMsg: String?,
    var lastChatSentDate: String?,
    var lastChatType: String
) {

    /**
     * DynamoDBMapper creates loaded items through a no-argument constructor; status starts at -1,
     * which matches none of the companion's status values.
     */
    constructor() : this(0, "", "", "", "", "", "", "", -1, 0L, "", "", "", 0L, "", "", "", "")

    // New flag: description and invite list start as "D", last seen is the creation time,
    // and a fresh random flag code replaces the one passed in.
    constructor(
        projectCode: String,
        tags: String?,
        station: String?,
        alignment: String?,
        location: String?,
        title: String?,
        descriptionText: String?,
        status: Int,
        createdDate: Long,
        createdBy: String?,
        ownerName: String?,
        flagCode: String?,
        lastChatMsg: String?,
        lastChatSentDate: String?,
        lastChatType: String,
    ) : this(
        0,
        projectCode,
        tags,
        station,
        alignment,
        location,
        title,
        "D",
        status,
        createdDate,
        createdBy,
        ownerName,
        "D",
        createdDate,
        generateRandomFlagCode(5),
        lastChatMsg,
        lastChatSentDate,
        lastChatType,
    )

    /**
     * Declared in the class body, so equals, hashCode, copy and toString ignore it.
     */
    @Transient
    var hasNewChat = false

    @Transient
    var isNewFlag = false

    companion object {
        const val URGENT = 2
        const val OPEN = 1
        const val CLOSED = 0

        fun generateRandomFlagCode(length: Int): String {
            var str = ""
            // Appends one uppercase letter per pass; a length of zero or less returns an empty
            // string.
            while (str.length < length) {
                str += ("ABCDEFGHIJKLMNOPQRSTUVWXYZ").random()
            }
            return str
        }
    }
}
