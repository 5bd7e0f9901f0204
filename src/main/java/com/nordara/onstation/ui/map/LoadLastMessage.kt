/*
 * Polls the backend for the Messages tab: it scans the current project's flags and the logged-in
 * user's flag-user rows, then pairs them to build or refresh entries in
 * MessagesFragment.messageModel. All the work runs in one async block on the fragment's
 * networkDispatcher, and the caller suspends until it ends. The scanned flags replace the contents
 * of kFlags and are appended to kFlagsCopy, and each fetched user row is also recorded in
 * MapFragment.kCurrentFlagUserEntries. Each matched pair sets its entry's new state from the sent
 * mark, the last message text and the seen dates, then reloads the fragment's adapter.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClient
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.MessageModel
import com.nordara.onstation.getCurrentUserCachedDetails
import com.nordara.onstation.stringRes
import com.nordara.onstation.ui.settings.SettingsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Both lists arrive wrapped in Ref.ObjectRef; only their contents are changed, never the wrapped
 * reference.
 */
suspend fun CoroutineScope.loadLastMessage(
    fragment: MessagesFragment,
    kFlags: Ref.ObjectRef<ArrayList<FlagModelAWS>>,
    kFlagsCopy: Ref.ObjectRef<ArrayList<FlagModelAWS>>
) {
    val job = async(fragment.networkDispatcher) {
        val credentialsProvider = CognitoCredentialsProvider(
            "us-east-1:00000000-0000-0000-0000-000000000000",
            Regions.US_EAST_1
        )
        val client = AmazonDynamoDBAsyncClient(credentialsProvider)
        val mapper = DynamoDBMapper.builder().dynamoDBClient(client)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .build()
        fragment.mapper = mapper


        val scanExpression = DynamoDBScanExpression()

        //Filter by project code of current project only
        val eav = HashMap<String, AttributeValue>()
        eav[":code"] = AttributeValue().withS(ProjectDao().getCurrentProject()?.code?.toString() ?: "")

        // DynamoDB applies a filter expression after items are read, so the whole table is still
        // scanned and only matching items are returned.
        val filterExpression = DynamoDBScanExpression().withFilterExpression("projectCode = :code").withExpressionAttributeValues(eav);

        // The mapper returns a paginated list that loads further pages as it is iterated, so
        // addAll below pulls every page over the network.
        val flagModelAwsList = fragment.mapper?.scan(FlagModelAWS::class.java, filterExpression);
        flagModelAwsList?.let {
            // Clearing and refilling under the list's own monitor keeps other code that locks the
            // same list from seeing it half-filled; kFlagsCopy is appended to, not cleared.
            synchronized(kFlags.element) {
                kFlags.element.clear()
                kFlags.element.addAll(it)

                kFlagsCopy.element.addAll(kFlags.element)
            }
        }

        val loginUserJson = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user_details))
        val loginUser = Gson().fromJson<CognitoUserDetails>(
            loginUserJson,
            object : TypeToken<CognitoUserDetails>() {}.type
        )
        // A stored user without an email attribute makes this throw, which ends the whole poll
        // through job.await().
        val userEmail = loginUser.attributes.attributes["email"]!!
        val eavUser = HashMap<String, AttributeValue>()
        eavUser[":email"] = AttributeValue().withS(userEmail)
        // Flag-user rows are filtered by email alone, so rows from other projects come back too;
        // only those whose flagId matches a current-project flag produce entries below.
        val filterExpressionUser = DynamoDBScanExpression().withFilterExpression("email = :email").withExpressionAttributeValues(eavUser);
        val flagUserAwsList =
            fragment.mapper?.scan(FlagUserAWS::class.java, filterExpressionUser);

        val cachedLoginUser = TinyDB(App.ctx).getCurrentUserCachedDetails()
        // The first name comes from the cached details, not from the Gson-parsed user above, and
        // it is only needed when a changed, unsent message is checked.
        val loginUserFirstName =
            cachedLoginUser.attributes.attributes[SettingsFragment.KEY_FIRST_NAME]

        flagUserAwsList?.forEach {
            val flagUserAWS = it

            // Every fetched row is recorded by flagId, whether or not a matching flag exists.
            MapFragment.kCurrentFlagUserEntries[flagUserAWS.flagId] = flagUserAWS

            // A flag matches a user row when its createdDate equals the row's flagId, so creation
            // time serves as the flag key; entries in messageModel are keyed by flagUserId.
            kFlags.element.forEach { flagModel ->
                if (flagModel.createdDate == flagUserAWS.flagId) {
                    // An existing entry is rebuilt in one of three cases: it was marked sent, its
                    // last message text differs, or neither. A pair with no entry gets a new one.
                    if (MessagesFragment.messageModel!!.containsKey(flagUserAWS.flagUserId)) {
                        val messageModel = MessagesFragment.messageModel!![flagUserAWS.flagUserId]

                        if (messageModel!!.isSent) {
                            if (flagModel.title.equals("okay", true)) {
                                println("@@@ Went inside")
                            }
                            MessagesFragment.messageModel!![flagUserAWS.flagUserId] = MessageModel(
                                flagUserAWS.flagUserId,
                                flagModel.location,
                                flagModel.title,
                                flagModel.lastChatMsg,
                                flagModel.lastChatSentDate,
                                flagModel.lastChatType,
                                flagModel,
                                flagUserAWS,
                                false
                            )
                        } else if (!messageModel!!.lastChatMsg.equals(flagModel!!.lastChatMsg) && !messageModel!!.isSent) {
                            if (flagModel.title.equals("okay", true)) {
                                println("@@@ Went inside 2")
                            }
                            // The last message is new unless its sender prefix is the logged-in user
                            val isNew =
                                flagModel!!.lastChatMsg!!.split("-")[0].trim() != loginUserFirstName!!

                            // For lastChatMsg "Ann - see you", split and trim give "Ann", so with
                            // first name Ann the entry is rebuilt with isNew false; a text with no
                            // "-" is compared whole.
                            MessagesFragment.messageModel!![flagUserAWS.flagUserId] = MessageModel(
                                flagUserAWS.flagUserId,
                                flagModel.location,
                                flagModel.title,
                                flagModel.lastChatMsg,
                                flagModel.lastChatSentDate,
                                flagModel.lastChatType,
                                flagModel,
                                flagUserAWS,
                                isNew
                            )
                        } else {

                            messageModel.isNew
                            // Same text, not sent: the entry turns new when the flag reports a new
                            // chat or the user's lastSeenDate is older than the flag's; otherwise
                            // an isNewFlag of "0" marks it not new, and any other value leaves the
                            // old entry in place.
                            if (flagModel.hasNewChat || flagUserAWS.lastSeenDate < flagModel.lastSeenDate) {

                                MessagesFragment.messageModel!![flagUserAWS.flagUserId] =
                                    MessageModel(
                                        flagUserAWS.flagUserId,
                                        flagModel.location,
                                        flagModel.title,
                                        flagModel.lastChatMsg,
                                        flagModel.lastChatSentDate,
                                        flagModel.lastChatType,
                                        flagModel,
                                        flagUserAWS,
                                        true
                                    )

                            } else if (flagUserAWS.isNewFlag == "0") {
                                MessagesFragment.messageModel!![flagUserAWS.flagUserId] =
                                    MessageModel(
                                        flagUserAWS.flagUserId,
                                        flagModel.location,
                                        flagModel.title,
                                        flagModel.lastChatMsg,
                                        flagModel.lastChatSentDate,
                                        flagModel.lastChatType,
                                        flagModel,
                                        flagUserAWS,
                                        false
                                    )
                            }
                        }
                    } else {
                        if (flagModel.title.equals("okay", true)) {
                            println("@@@ Went inside 4")
                        }
                        flagModel.isNewFlag
                        // A pair with no entry yet always starts as new and also becomes
                        // lastSentMessageModel, so the last such pair processed in the scan wins.
                        MessagesFragment.messageModel!![flagUserAWS.flagUserId] = MessageModel(
                            flagUserAWS.flagUserId,
                            flagModel.location,
                            flagModel.title,
                            flagModel.lastChatMsg,
                            flagModel.lastChatSentDate,
                            flagModel.lastChatType,
                            flagModel,
                            flagUserAWS,
                            true
                        )

                        MessagesFragment.lastSentMessageModel =
                            MessagesFragment.messageModel!![flagUserAWS.flagUserId]
                    }

                    // The adapter reloads once per matched pair, from inside the network block,
                    // rather than once after the loop.
                    fragment.reloadAdapter()
                }
            }

        }
    }
    // Suspends until the block ends; an exception thrown inside, such as a failed scan, is
    // rethrown here to the caller.
    job.await()
}

/**
 * One poll of the Messages tab: kFlags receives the project's flags and kFlagsCopy collects them.
 */
internal suspend fun CoroutineScope.getLastMessageStep(
    fragment: MessagesFragment,
    kFlags: ArrayList<FlagModelAWS>,
    kFlagsCopy: ArrayList<FlagModelAWS>
) = loadLastMessage(
    fragment,
    Ref.ObjectRef<ArrayList<FlagModelAWS>>().apply { element = kFlags },
    Ref.ObjectRef<ArrayList<FlagModelAWS>>().apply { element = kFlagsCopy }
)
