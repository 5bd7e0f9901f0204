package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * A flag category (e.g. its name shown above the flag types). FlagTypeDO rows point to it by
 * categoryId.
 */
@DynamoDBTable(tableName = "FlagCategory")
data class FlagCategoryDO(@field:DynamoDBHashKey var categoryId: Int? = null, var name: String? = null)
