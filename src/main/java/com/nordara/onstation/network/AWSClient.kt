/*
 * Holds one shared set of cloud clients for sign-in, data storage and push messages, and moves
 * each operation off the calling thread. User pool calls pass straight to the SDK's InBackground
 * methods with the caller's handler. DynamoDB writes run on a new thread and, on success, send a
 * local broadcast whose action names the operation. Reads and license changes are task objects run
 * on the IO dispatcher's executor, which receive success and error callbacks. Push payloads are
 * built as JSON here and sent through SNS on that same executor. Every client is created when
 * instance is first read, so the application context must exist by then.
 */
package com.nordara.onstation.network

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClient
import com.amazonaws.services.sns.AmazonSNSClient
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.LicenseAWS
import com.nordara.onstation.data.dynamodb.MessageModel
import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.data.dynamodb.UserProjectAWS

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch

/**
 * Private constructor: the only way to get an object is the companion's instance getter, which
 * creates it once and keeps it.
 */
class AWSClient private constructor() {
    private val userPoolId         = "YOUR_USER_POOL_ID"
    private val clientId           = "YOUR_CLIENT_ID"
    private val clientSecret       = "YOUR_CLIENT_SECRET"
    private val cognitoRegion      = Regions.US_EAST_1
    private val IDENTITY_POOL_ID   = "YOUR_IDENTITY_POOL_ID"

    /**
     * 35 * 1000 gives 35000 ms, or 35 seconds, applied to both connect and socket waits below.
     */
    private val CONNECTION_TIMEOUT = 35 * 1000 // milisseconds
    private val SOCKET_TIMEOUT     = 35 * 1000 // milisseconds

    /**
     * Built during construction from App.ctx, so the first read of instance must come after the
     * application context is set.
     */
    internal val userPool           = CognitoUserPool(App.ctx, userPoolId, clientId, clientSecret, cognitoRegion)
    /**
     * Shared by the DynamoDB and SNS clients, so each request gets up to 3 retries and the 35
     * second limits.
     */
    private val clientConfiguration = ClientConfiguration().apply {
        maxErrorRetry = 3
        connectionTimeout = CONNECTION_TIMEOUT
        socketTimeout = SOCKET_TIMEOUT
    }
    /**
     * Cognito identity credentials that sign both the DynamoDB and the SNS requests.
     */
    private val credentialsProvider = CognitoCredentialsProvider(
                                  IDENTITY_POOL_ID,
                                  Regions.US_EAST_1
    )
    private val dynamoDbClient     = AmazonDynamoDBAsyncClient(credentialsProvider, clientConfiguration)
    /**
     * Reads the AWSMobileClient configuration once, when the singleton is built; later
     * configuration changes are not seen by this mapper.
     */
    internal val mapper             = DynamoDBMapper.builder()
        .dynamoDBClient(dynamoDbClient)
        .awsConfiguration(AWSMobileClient.getInstance().configuration)
        .build()
    internal val snsClient          = AmazonSNSClient(credentialsProvider, clientConfiguration)
    private val networkDispatcher  = Dispatchers.IO

    // Scopes not bound to any lifecycle: one on the main thread, one on the network dispatcher.
    // Be careful of memory leaks here!
    internal val uiScope            = CoroutineScope(Dispatchers.Main)
    internal val networkScope         = CoroutineScope(networkDispatcher)

    /**
     * Token length threshold that picks the push platform in sendUserNotification.
     */
    private val APNS_TOKEN_MAX_LENGTH = 50
    /**
     * One TinyDB for the whole app, handed out by getTinyDb.
     */
    private val tinyDB = TinyDB(App.ctx)

    fun getUserPool() = userPool
    fun getMapper() = mapper
    fun getSnsClient() = snsClient

    /**
     * Builds both payloads, keeps the one for the platform picked from the token length, and
     * returns before anything is sent. For example, a 40-character token is below 50 and takes the
     * APNS path, while a 64-character token takes the GCM path.
     */
    fun sendUserNotification(
        userToken: String,
        title: String,
        body: String,
        flagId: String,
        flagName: String,
        requestId: String
    ) {
        // tokens shorter than the limit are treated as Apple push tokens
        val sendToApple = userToken.length < APNS_TOKEN_MAX_LENGTH
        // escapes backslashes and quotes so the values cannot break the JSON payload
        val escape = { value: String -> value.replace("\\", "\\\\").replace("\"", "\\\"") }
        // Fields go under "data" with high priority. The newline replacement runs on the finished
        // string, and the template itself has no line breaks, so only breaks inside the values
        // change. For example, a body of two lines becomes one JSON string holding the two
        // characters \n.
        val androidMessage = """{"data":{"title":"${escape(title)}","body":"${escape(body)}","flagId":"${escape(flagId)}","flagName":"${escape(flagName)}","requestId":"${escape(requestId)}"},"priority":"high"}""".replace(
            "\n",
            "\\n"
        ).replace("\r", "\\r")
        // Title and body sit in the aps alert, with content-available, sound and a badge of 1.
        // requestId and flagId are also placed inside aps.
        val appleMessage = """{"aps":{"content-available":1,"alert": {"title":"${escape(title)}","body":"${escape(body)}"},"sound":"default", "badge":1, "requestId":"${escape(requestId)}", "flagId":"${escape(flagId)}"}}""".replace(
            "\n",
            "\\n"
        ).replace("\r", "\\r")
        // The type string and the ARN chosen below must match the payload's platform, and all
        // three follow the same sendToApple flag.
        val type = if (sendToApple) "APNS" else "GCM"
        val message = if (sendToApple) appleMessage else androidMessage

        log(SendUserNotificationBody(message))
        log(SendUserNotificationIsApns(sendToApple))

        val endpointArnApple = "arn:aws:sns:us-east-1:YOUR_ACCOUNT_ID:app/APNS/OnStation_Production"
        val endpointArnAndroid = "arn:aws:sns:us-east-1:YOUR_ACCOUNT_ID:app/GCM/OnStation-Android-Test"
        val endpointArn = if (sendToApple) endpointArnApple else endpointArnAndroid

        // Runs on a Dispatchers.IO thread; the runnable receives the client, platform flag, token,
        // ARN, payload and type.
        networkDispatcher.asExecutor().execute(SendUserNotificationRunnable(this, sendToApple, userToken, endpointArn, message, type))
    }

    /**
     * Signs up with no validation data; the handler gets the result on the SDK's callback.
     */
    fun registerUser(username: String, password: String, userAttributes: CognitoUserAttributes, handler: SignUpHandler) = userPool.signUpInBackground(username, password, userAttributes, null, handler)

    /**
     * The true argument forces alias creation on confirmation.
     */
    fun confirmUser(username: String, confirmCode: String, handler: GenericHandler) = userPool.getUser(username).confirmSignUpInBackground(confirmCode, true, handler)

    fun resetUserPassword(username: String, handler: ForgotPasswordHandler) = userPool.getUser(username).forgotPasswordInBackground(handler)

    /**
     * Starts authentication; the caller's handler supplies credentials when the SDK asks for them.
     */
    fun loginUser(username: String, handler: AuthenticationHandler) = userPool.getUser(username).getSessionInBackground(handler)

    fun resendUserVerificationCode(username: String, handler: VerificationHandler) = userPool.getUser(username).resendConfirmationCodeInBackground(handler)

    fun updateAttributes(user: String, attrs: CognitoUserAttributes, handler: UpdateAttributesHandler) = userPool.getUser(user).updateAttributesInBackground(attrs, handler)

    fun getUserDetails(user: String, handler: GetDetailsHandler) = userPool.getUser(user).getDetailsInBackground(handler)

    /**
     * The "saveFlag" broadcast goes out only if mapper.save returns without throwing. On failure
     * the user sees a toast and no broadcast is sent.
     */
    fun saveFlag(flag: FlagModelAWS) {
        thread {
            try {
                mapper.save(flag)
                val i = Intent("saveFlag")
                LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(i)
            } catch (exception: Exception) {
                toastError("Error saving flag")
                e(SaveFlagException(exception))
            }
        }
    }

    /**
     * Unlike the flag writes, a successful save sends no broadcast.
     */
    fun saveLastMessage(lastMessage: MessageModel) {
        thread {
            try {
                mapper.save(lastMessage)
            } catch (exception: Exception) {
                toastError("Error saving last message")
                e(SaveLastMessageException(exception))
            }
        }
    }

    /**
     * Receivers listening for "deleteFlag" learn of the removal only after the mapper delete
     * succeeds.
     */
    fun deleteFlag(flag: FlagModelAWS) {
        thread {
            try {
                mapper.delete(flag)
                val i = Intent("deleteFlag")
                LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(i)
            } catch (exception: Exception) {
                toastError("Error deleting flag")
                e(DeleteFlagError(exception))
            }
        }
    }

    /**
     * Same write as saveFlag, but it announces "editFlag" so listeners can tell an edit from a new
     * flag.
     */
    fun saveFlagChanges(flag: FlagModelAWS) {
        thread {
            try {
                mapper.save(flag)
                val i = Intent("editFlag")
                LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(i)
            } catch (exception: Exception) {
                toastError("Error saving flag info")
                e(SaveFlagChangesException(exception))
            }
        }
    }

    /**
     * The catch covers only starting the thread. An exception thrown inside SaveFlagUserAction
     * stays on that thread and does not reach this handler.
     */
    fun saveFlagUser(flagUser: FlagUserAWS) {
        try {
            thread(block = SaveFlagUserAction(this, flagUser))
        } catch (exception: Exception) {
            toastError("Error saving flag user")
            e(SaveFlagUserException(exception))
        }
    }

    /**
     * Failures inside the thread are only logged. The toast shows only if starting the thread
     * throws.
     */
    fun saveLicense(license: LicenseAWS) {
        try {
            thread {
                try {
                    mapper.save(license)
                    val i = Intent("saveLicense")
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(i)
                } catch (exception: Exception) {
                    e(SaveLicenseInnerException(exception))
                }
            }
        } catch (exception: Exception) {
            toastError("Error saving license")
            e(SaveLicenseException(exception))
        }
    }

    fun saveUserProfile(userProfile: UserProfileAWS) {
        try {
            thread {
                try {
                    mapper.save(userProfile)
                    val i = Intent("saveUserProfile")
                    // Carries the saved subscription ID so receivers can act without reloading the
                    // profile.
                    i.putExtra("licenseSubscriptionID", userProfile.licenseSubscriptionID)
                    LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(i)
                } catch (exception: java.lang.Exception) {
                    e(SaveUserProfileInnerException(exception))
                }
            }
        } catch (exception: java.lang.Exception) {
            toastError("Error saving user profile")
            e(SaveUserProfileException(exception))
        }
    }

    /**
     * A successful save logs the record as JSON through Gson and sends no broadcast.
     */
    fun addUserToProject(user: UserProjectAWS) {
        thread {
            try {
                mapper.save(user)
                log { "saved userproject " + Gson().toJson(user) }
            } catch (exception: Exception) {
                toastError("Error saving project user")
                e(AddUserToProjectError(exception))
            }
        }
    }

    /**
     * The task runs on the IO executor and gets the code and both callbacks; which thread calls
     * them is up to the task.
     */
    fun getLicenseAWSByCode(
        licenseCode: String,
        success: (licenseAWS: LicenseAWS) -> Unit,
        error: () -> Unit
    ) {
        networkDispatcher.asExecutor().execute(LicenseByCodeTask(this, licenseCode, success, error))
    }

    fun getLicenseAWSByID(
        subscriptionID: String,
        success: (licenseAWS: LicenseAWS) -> Unit,
        error: () -> Unit
    ) {
        networkDispatcher.asExecutor().execute(LicenseAWSByIdTask(this, subscriptionID, success, error))
    }

    /**
     * Takes no user argument; the task gets this client to find the signed-in user.
     */
    fun getLoggedInUserProfileAWS(
        success: (userProfile: UserProfileAWS) -> Unit,
        error: () -> Unit
    ) {
        networkDispatcher.asExecutor().execute(LoggedInUserProfileTask(this, success, error))
    }

    /**
     * Unlike the other lookups, the task receives only the code and callbacks, not this client.
     */
    fun getProject(
        code: Int,
        success: (projectAWS: ProjectAWS) -> Unit,
        error: () -> Unit
    ) {
        networkDispatcher.asExecutor().execute(ProjectByCodeTask(code, success, error))
    }

    fun getLoggedInUserProjects(
        success: (projectsList: List<UserProjectAWS>) -> Unit,
        error: () -> Unit
    ) {
        // A failed scan is reported by the task; a failure to hand the task to the executor
        // reaches this catch. error() is then posted to the main thread.
        try {
            networkDispatcher.asExecutor().execute(LoggedInUserProjectsTask(this, success, error))
        } catch (exception: Exception) {
            e(LoggedInUserProjectsExceptionProvider(exception))
            uiScope.launch {
                error()
            }
        }
    }

    /**
     * Shares the TinyDB created with the singleton.
     */
    fun getTinyDb(): TinyDB {
        return tinyDB
    }

    /**
     * error is not handed to the action, so it runs only when execute throws. It is then posted to
     * the main thread through uiScope.
     */
    fun assignTrialLicense(success: () -> Unit, error: () -> Unit) {
        try {
            networkDispatcher.asExecutor().execute(AssignTrialLicenseAction(this, success))
        } catch (exception: Exception) {
            e(AssignTrialLicenseError(exception))
            uiScope.launch {
                error()
            }
        }
    }

    /**
     * Same pattern as assignTrialLicense: success goes to the runnable, and error fires only on
     * main if execute throws.
     */
    fun revokeTrialLicense(success: () -> Unit, error: () -> Unit) {
        try {
            networkDispatcher.asExecutor().execute(RevokeTrialLicenseRunnable(this, success))
        } catch (exception: Exception) {
            e(RevokeTrialLicenseException(exception))
            uiScope.launch {
                error()
            }
        }
    }

    companion object {
        /**
         * Lazily set holder; nothing resets it, so every later read returns the first object.
         */
        private var ourInstance: AWSClient? = null
        val instance: AWSClient
            get() {
                // First access constructs every client above.
                if (ourInstance == null) ourInstance =
                    AWSClient()

                // After the assignment above, the elvis branch is not reached on this path; it
                // only satisfies the nullable var.
                return ourInstance ?: throw NullPointerException()
            }
        // The same singleton as a function; its JVM name differs from the instance getter's.
        @JvmName("instanceOf") fun getInstance(): AWSClient = instance
        /**
         * Current user name, set through setUser and read by getCurrUser.
         */
        private var user: String = ""
        private var currSession: CognitoUserSession? = null
        private var thisDevice: CognitoDevice? = null
        const val TAG = "HttpClient"

        fun getCurrUser(): String = user

        fun setUser(newUser: String) {
            user = newUser
        }
    }
}
