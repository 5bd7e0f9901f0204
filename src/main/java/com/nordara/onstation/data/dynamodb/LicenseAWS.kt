/*
 * Maps a row of the License table, keyed by subscriptionID, and hands out its licenses one at a
 * time. updateAssignedQuantity asks hasAnyQuantityRemaining first and raises assignedQuantity by
 * one only when that check passes; otherwise it throws.
 */
package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "License")
data class LicenseAWS(
    var assignedQuantity: Int? = null,
    var companyName: String? = null,
    var currentQuantity: Int? = null,
    var customerEmail: String? = null,
    var customerID: String? = null,
    var expirationDate: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var licenseCode: String? = null,
    var purchaseDate: String? = null,
    var renewDate: String? = null,
    @DynamoDBHashKey
    var subscriptionID: String? = null
) {
    constructor() : this(0, "", 0, "", "", "", "", "", "", "", "", "")

    fun hasAnyQuantityRemaining(): Boolean {
        // Remaining only when both counts are set and currentQuantity is above assignedQuantity;
        // e.g. 5 current and 3 assigned gives true, while 3 and 3, or 0 current, gives false.
        return if ((this.currentQuantity == null || this.assignedQuantity == null)
            || this.currentQuantity == 0
            || this.currentQuantity == this.assignedQuantity
            || (this.assignedQuantity!! >= this.currentQuantity!!)
        ) {
            false
        } else {
            true
        }
    }

    fun updateAssignedQuantity() {
        if (hasAnyQuantityRemaining()) {
            // Passing the check means assignedQuantity is non-null, so 3 becomes 4 here.
            this.assignedQuantity = this.assignedQuantity?.plus(1)
        } else {
            throw Exception("No more licenses available")
        }
        if (this.assignedQuantity == null) {
            throw Exception("Assigned quantity is null")
        }
    }
}
