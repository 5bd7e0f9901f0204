/*
 * Pairs a flag with one user's row from the FlagUser table.
 */
package com.nordara.onstation.data.dynamodb

data class FlagWithUser(
    val flag: FlagModelAWS,
    val flagUser: FlagUserAWS
)
