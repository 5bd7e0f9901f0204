/*
 * Loads the current project's flags and the signed-in user's flag entries from DynamoDB, then
 * requests the newest chat message for each of the user's flags. The first scan refills
 * fragment.kFlags and kFlagsCopy under a lock on kFlags. The second scan is filtered by the email
 * stored in TinyDB and fills the companion's kCurrentFlagUserEntries and newFlags by matching each
 * entry's flagId to a flag's createdDate. Each message reply goes to a LoadFlagsChatCallback, and
 * all of them share one histories list.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.id
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.ui.map.MapFragment.Companion.kCurrentFlagUserEntries
import com.nordara.onstation.ui.map.MapFragment.Companion.newFlags

internal class MapFragmentLoadFlags(private val fragment: MapFragment): (() -> Unit) {
    override fun invoke() {
        val projectCodeValues = HashMap<String, AttributeValue>()
        AttributeValue().also { projectCodeValues[":code"] = it.withS(ProjectDao().getCurrentProject()?.code?.toString() ?: "") }

        val flagsScanExpression =
            DynamoDBScanExpression().withFilterExpression("projectCode = :code")
                .withExpressionAttributeValues(projectCodeValues)
        // mapper is nullable; when it is null no scan runs and kFlags keeps its earlier contents.
        val flagsFromAWS: List<FlagModelAWS>? =
            fragment.mapper?.scan(FlagModelAWS::class.java, flagsScanExpression)
        if (flagsFromAWS != null) {
            // Locking on kFlags stops other code that also locks it from seeing the list empty
            // between clear and addAll. kFlagsCopy is then rebuilt from the new kFlags.
            synchronized(fragment.kFlags) {
                fragment.kFlags.clear()
                fragment.kFlags.addAll(flagsFromAWS)
                fragment.kFlagsCopy.clear()
                fragment.kFlagsCopy.addAll(fragment.kFlags)
            }
        }

        val tinyDB = TinyDB(App.ctx)
        // The logged-in user's details are read back from TinyDB as JSON; a missing email
        // attribute throws at the !! below.
        val cognitoUserDetails: CognitoUserDetails = Gson().fromJson<Any>(tinyDB.getString(stringRes(R.string.logged_in_user_details)), CognitoUserDetailsToken().type) as CognitoUserDetails
        val userAttributes = cognitoUserDetails.attributes.attributes
        val emailValues = HashMap<String, AttributeValue>()
        AttributeValue().also { emailValues[":email"] = it.withS(userAttributes["email"]!!) }

        val flagUsersScanExpression =
            DynamoDBScanExpression().withFilterExpression("email = :email")
                .withExpressionAttributeValues(emailValues)
        val mostRecentFlagsForUser = fragment.mapper?.scan(FlagUserAWS::class.java, flagUsersScanExpression)
        if (mostRecentFlagsForUser != null) {
            newFlags = ArrayList()
            // This reflects the raw scan result, before any dummy flag is added.
            fragment.userHasNoFlags = mostRecentFlagsForUser.isEmpty()
            for (item in mostRecentFlagsForUser) {
                // Entries are keyed by flagId and are only added here, never removed, so the map
                // keeps entries from earlier calls. For example, an entry with flagId 1700 pulls
                // in every flag whose createdDate is 1700.
                kCurrentFlagUserEntries[item.flagId] = item
                for (elem in fragment.kFlags) {
                    if (elem.createdDate == item.flagId) {
                        newFlags!!.add(elem)
                    }
                }
            }
            // When nothing matched, a dummy flag from kFlagDialog stands in; if kFlagDialog is
            // null this throws.
            if (newFlags!!.isEmpty()) {
                newFlags!!.add(fragment.kFlagDialog?.createDummyFlag()!!)
            }
            val histories = ArrayList<Long>()
            // A copy is walked, so the starter flag can be dropped from newFlags on the way.
            for (item in ArrayList(newFlags!!)) {
                // Only flags whose id() has a user entry go on to the starter-flag check and the
                // message lookup.
                if (kCurrentFlagUserEntries[item.id().toLong()] != null) {
                    val flagUser = kCurrentFlagUserEntries[item.id().toLong()]!!
                    // Drop the starter flag once the user has other flags
                    if (newFlags!!.size > 1 && item.title!!.contains("My First Flag")) {
                        // Its message lookup is skipped; the other flags still get theirs.
                        AWSClient.instance.deleteFlag(item)
                        newFlags!!.remove(item)
                        continue
                    }
                    // With no attached activity no lookup is made; the activity must be a
                    // MainActivity to supply PubNub, and each lookup passes the entry's
                    // lastSeenDate.
                    fragment.activity?.let {
                        MessageHistory.getMostRecentMessage(
                            (it as MainActivity).getPubNub(),
                            item.id(),
                            kCurrentFlagUserEntries[item.id().toLong()]!!.lastSeenDate,
                            LoadFlagsChatCallback(item, flagUser, histories, fragment)
                        )
                    }
                }
            }
        }
    }
}
