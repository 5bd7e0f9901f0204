/*
 * Maps one DynamoDB UserProject row, keyed by userProjectId, tying an email and device token to a
 * project code and name.
 */
package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "UserProject")
data class UserProjectAWS(@field:DynamoDBHashKey var userProjectId: String?,var email: String?,var projectCode: String?,var projectName: String?,
                          var deviceToken: String?) {

    /**
     * Fields start as empty strings, not null.
     */
    constructor() : this("", "", "", "", "")
}
