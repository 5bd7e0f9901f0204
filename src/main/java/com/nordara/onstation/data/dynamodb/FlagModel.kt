/*
 * Holds a flag's category and flag IDs with their display names.
 */
package com.nordara.onstation.data.dynamodb

data class FlagModel(
    val categoryId: Int,
    val flagId: Int,
    val categoryName: String,
    val flagName: String
)
