package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * Attribute names here are the stored column names and can differ from the Kotlin property names,
 * so renaming a property does not change the table.
 */
@DynamoDBTable(tableName = "FlagUser")
data class FlagUserAWS (
    @DynamoDBHashKey(attributeName = "flagUserId")
    @DynamoDBAttribute(attributeName = "flagUserId")
    var flagUserId: String,

    @DynamoDBAttribute(attributeName = "email")
    var email: String,

    @DynamoDBAttribute(attributeName = "flagId")
    var flagId: Long,

    @DynamoDBAttribute(attributeName = "lastSeenDate")
    var lastSeenDate: Long,

    @DynamoDBAttribute(attributeName = "isNewChar")
    var isNewChat: String,

    @DynamoDBAttribute(attributeName = "isNewflag")
    var isNewFlag: String,

    @DynamoDBAttribute(attributeName = "newflaglastSeen")
    var newFlagLastSeen: Long,

    @DynamoDBAttribute(attributeName = "deviceToken")
    var deviceToken: String

) {
    /**
     * DynamoDBMapper needs a no-arg constructor. lastSeenDate defaults to the current time in
     * seconds, not milliseconds. The status flags are stored as strings.
     */
    constructor(): this(
        "", "",
        0L,
        System.currentTimeMillis() / 1000,
        "0",
        "1",
        0L,
        ""
    )

    /**
     * A user removed from the flag's contacts stays in the table as inactive; rows written
     * without the attribute read as active.
     */
    @DynamoDBAttribute(attributeName = "active")
    var active: Boolean = true

    // When the user was added to the flag's contacts, in milliseconds.
    @DynamoDBAttribute(attributeName = "createdDate")
    var createdDate: Long = 0L
}
