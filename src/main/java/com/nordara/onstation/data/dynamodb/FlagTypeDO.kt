package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * A flag type within the category named by categoryId.
 */
@DynamoDBTable(tableName = "FlagType")
data class FlagTypeDO(@field:DynamoDBHashKey var typeId: Int? = null, var categoryId: Int? = null, var name: String? = null)
