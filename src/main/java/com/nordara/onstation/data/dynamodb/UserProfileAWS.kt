/*
 * The DynamoDB mapper reads and writes these nullable properties as attributes of UserProfile,
 * keyed on id.
 */
package com.nordara.onstation.data.dynamodb

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * One row per user (found by a scan on email). It carries the licence status ("active",
 * "non_renewing", "trial", "trial_expired", "unlicensed"), the subscription id, the trial start
 * date ("yyyy-MM-dd") and the push device token.
 */
@DynamoDBTable(tableName = "UserProfile")
data class UserProfileAWS(
    @get:DynamoDBHashKey
    var id: String? = null,
    var deviceToken: String? = null,
    var email: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var cellPhone: String? = null,
    var jobTitle: String? = null,
    var organization: String? = null,
    var licenseStatus: String? = null,
    var licenseSubscriptionID: String? = null,
    var trialDate: String? = null
) {
    /**
     * A null status or any other string gives false; only the exact string "trial_expired" counts.
     */
    val hasTrialLicenseExpired: Boolean
        @DynamoDBIgnore get() = licenseStatus == "trial_expired"
}
