/*
 * Maps one row of the DynamoDB Project table, keyed by projectId, and reports whether that project
 * is licensed.
 */
package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "Project")
data class ProjectAWS(@field:DynamoDBHashKey var projectId: Int? = null,var code: String? = null,var name: String? = null,var license: String? = null) {

    constructor() : this(0, "", "", "")

    /**
     * True only for exactly "Y"; null, "y" or "N" give false.
     */
    fun isLicensedProject(): Boolean {
        return if (license != null) {
            return license == "Y"
        } else false
    }
}
