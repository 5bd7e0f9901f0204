/*
 * Signs a user in against a Cognito user pool from an email and password form, then runs the work
 * that follows a successful sign-in. The login button lowercases the email, keeps the email and
 * password in fields, shows a non-cancelable "Signing in..." dialog and starts
 * getSessionInBackground with confirmUserHandler; Cognito calls back getAuthenticationDetails,
 * which hands the kept credentials to the continuation. On success the handler records the login,
 * registers the user with Intercom, fetches the user's attributes (to save this device's FCM token
 * in DynamoDB, subscribe it through SNS and mark the shared view model authenticated) and lists
 * the user's devices to warn or log out when several were used today. The fields emailVal,
 * passwordVal and lastLogin are written before the callbacks that read them, and each Cognito
 * failure type is mapped to its own toast.
 */
package com.nordara.onstation.ui.login

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult
import com.amazonaws.services.sns.model.SubscribeRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.map.MapViewModel
import com.nordara.onstation.ui.settings.SettingsFragment
import com.nordara.onstation.utils.TrialLicense

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

import java.net.UnknownHostException
import java.util.HashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {

    companion object {
        /**
         * Inside a companion object, this refers to the companion itself, so the tag is the
         * companion's class name rather than the fragment's.
         */
        val TAG = this::class.java.simpleName
        /**
         * Shared by every instance of the fragment; each login attempt overwrites it with the
         * lowercased email.
         */
        var emailSaved: String? = null
        /**
         * Written by createPlatformArn on its own thread and kept in the companion, so it holds
         * the endpoint from the latest registration in the process.
         */
        var result: CreatePlatformEndpointResult? = null
        var endpointArn: String? = null
    }

    /**
     * Scoped to the activity, so the authenticated state set after a sign-in is seen by other
     * fragments of the same activity.
     */
    internal val viewModel by activityViewModels<LoginViewModel>()
    internal val tinyDb = TinyDB(App.ctx)

    var prefs: SharedPreferences? = null
    var dCountTwo: SharedPreferences?=null
    /**
     * Starts as the lowercased typed email and is replaced by the user id Cognito passes to
     * getUserAuthentication; every later callback (Intercom, user details, device listing) reads
     * it.
     */
    internal var emailVal: String? = null
    internal var currDeviceKey: String? = null
    /**
     * lastLoginTime is the sign-in moment in epoch milliseconds, and lastLogin is its text form
     * that onSuccess of devicesHandler compares with each device's modified date.
     */
    internal var lastLoginTime: Long? = null
    internal var lastLogin: String? = null
    /**
     * Held only between the button press and Cognito's request for credentials in
     * getUserAuthentication.
     */
    private var passwordVal: String? = null

    private var signInDialog: AlertDialog? = null
    private var currentActivity: FragmentActivity? = null
    private var presentActivity: FragmentActivity?= null
    var userPr:UserProfileAWS = UserProfileAWS()
    var firstName = ""
    var mobilenumber = ""
    var organization = ""

    /**
     * Number of listed devices whose modified day equals today's login day; 2 triggers the warning
     * and 3 or more the lock.
     */
    private var deviceCount: Int = 0
    private var lastModifiedDates: String? = null
    private var modifiedDates: String? = null
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * False means the password is masked, which matches the field's starting state.
     */
    private var showPassword = false
    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Blocking DynamoDB calls are run on this dispatcher through asExecutor, keeping them off the
     * main thread.
     */
    internal val networkDispatcher: CoroutineDispatcher = Dispatchers.IO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mode 0 is Context.MODE_PRIVATE; the result is null if the fragment is not attached yet.
        prefs = activity?.getSharedPreferences("key", 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Autofill hints exist only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<EditText>(R.id.email)?.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        }

        val textView: TextView = requireView().findViewById(R.id.context_info)
        textView.text = "Welcome to OnStation!\nGet started by signing in or signing up."


        val inflater = layoutInflater
        // Inflated with no parent because the view is handed to the AlertDialog, which attaches
        // it.
        val alertLayout = inflater.inflate(R.layout.onstation_simple_dialog, null)
        val signValue = alertLayout.findViewById<TextView>(R.id.onstation_simple_dialog_title)
        signValue.text = "Signing in..."
        // Not cancelable, so the user cannot dismiss it; it closes only through hideSigninDialog,
        // which both failure handlers and the user-details success path call.
        signInDialog = AlertDialog.Builder(requireActivity())
            .setCancelable(false)
            .setView(alertLayout)
            .create()

        signInDialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(App.ctx, R.color.black_with_transparency))

        requireView().findViewById<Button>(R.id.login).setOnClickListener { login ->
            var email = requireView().findViewById<EditText>(R.id.email).text.toString()
            var password = requireView().findViewById<EditText>(R.id.password).text.toString()

            // Whitespace-only input is rejected here, but the values sent on are the untrimmed
            // strings, so surrounding spaces reach Cognito.
            if (email.trim().isEmpty()) {
                toastError("Enter an email.")
                return@setOnClickListener
            }

            if (password.trim().isEmpty()) {
                toastError("Enter a password.")
                return@setOnClickListener
            }

            // Sign in the user
            // Sign in email will always be lower case
            emailVal = email.toLowerCase()
            // Copied into the companion so the email outlives this fragment instance.
            emailSaved = emailVal

            passwordVal = password
            // Shown before the background call starts so it covers the whole attempt, including
            // the user-details and device requests that follow.
            signInDialog?.show()
            (activity as MainActivity?)?.setDialog50PercentWidth(signInDialog)

            // getSessionInBackground asks for credentials through getAuthenticationDetails when no
            // valid cached session exists; either way the result arrives at onSuccess or onFailure
            // of confirmUserHandler.
            val cognitoUser = AWSClient.instance.getUserPool().getUser(emailVal)
            cognitoUser.getSessionInBackground(confirmUserHandler)
        }

        requireView().findViewById<TextView>(R.id.register).setOnClickListener { register ->
            // Navigate to registration page
            findNavController().navigate(R.id.fragment_register_account)
        }

        requireView().findViewById<TextView>(R.id.lost_password).setOnClickListener { lostpass ->
            // Navigate to the forgot password page
            SharedPrefUtils.saveData(App.ctx, "Forgot_Password", 1)
            findNavController().navigate(R.id.fragment_forgot_password)
        }

        //display or hide password
        requireView().findViewById<ImageView>(R.id.show_password).setOnClickListener {
            // Flipped first, so the branch below applies the new state: true shows the text, false
            // masks it.
            showPassword = !showPassword
            if (!showPassword) {
                //hide password
                requireView().findViewById<EditText>(R.id.password).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Both the input type and the transformation method are set so the keyboard
                // variation and the visible masking agree.
                requireView().findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
                requireView().findViewById<ImageView>(R.id.show_password).setImageDrawable(
                    ActivityCompat.getDrawable(
                        App.ctx,
                        R.drawable.icon_password_hide
                    )
                )
            } else {
                //show password
                requireView().findViewById<EditText>(R.id.password).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                requireView().findViewById<EditText>(R.id.password).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                requireView().findViewById<ImageView>(R.id.show_password).setImageDrawable(
                    ActivityCompat.getDrawable(
                        App.ctx,
                        R.drawable.icon_password_show
                    )
                )
            }
            // Changing the input type moves the cursor, so it is put back at the end of the text.
            requireView().findViewById<EditText>(R.id.password).setSelection(requireView().findViewById<EditText>(R.id.password).text.toString().length)
        }
        // Runs on every view creation, including returns from other screens.
        hideSplashScreen()
    }

     fun successfulLogin() {
        // If emailVal were null, toString would register the literal text "null" as the email.
        val registration = Registration.create().withEmail(emailVal.toString())
        Intercom.client().registerIdentifiedUser(registration)
    }

    private fun hideSplashScreen(){
        // A new scope not tied to the fragment's lifecycle; after one second the activity is
        // checked again, since the fragment may have been detached meanwhile.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            if(activity != null) (activity as MainActivity?)!!.hideSplashScreen()
        }
    }

    /**
     * Receives every result of the session request started by the login button; both its failure
     * path and the user-details path hide the sign-in dialog.
     */
    private var confirmUserHandler = object : AuthenticationHandler {
        override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            /**
             * This is the authentication challenge continuation which can be used to submit
             * MFA or new password challenge by your app to the Cognito service.
             */
        }

        override fun getAuthenticationDetails(
            authenticationContinuation: AuthenticationContinuation?,
            userId: String?
        ) {
            // Supplies the entered email and password to Cognito
            getUserAuthentication(authenticationContinuation!!, userId)
        }

        override fun getMFACode(multiFactorAuthenticationContinuation: MultiFactorAuthenticationContinuation?) {
            /**
             * For Multi-factor authentication, implement your logic to present challenge to the
             * user and pass the MFA code to the continuation.
             */
        }

        // The session is not stored here; the flags and email written next are what mark the user
        // as logged in for later launches.
        override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
            /**
             * Successfully signed in the user.
             * userSession holds all the tokens.
             */
            SharedPrefUtils.saveData(App.ctx, App.ctx.getString(R.string.logged_in), true)
            // Keyed by a string resource, so readers elsewhere must use the same resource to find
            // the email.
            tinyDb.putString(stringRes(R.string.logged_in_user), emailVal)
            // The user is registered with Intercom only once Cognito has accepted the password.
            successfulLogin()

            // get this device to compare with its "New Devices"
            val device = AWSClient.instance.getUserPool().currentUser.thisDevice()
            // The device key and login time are recorded before the device listing starts, which
            // needs lastLogin to compare dates.
            currDeviceKey = device.deviceKey
            lastLoginTime = System.currentTimeMillis()
            // The result must match the first ten characters of a device's modified date for that
            // device to be counted.
            lastLogin = Helper.convertToDate(
                lastLoginTime!!
            )
            println("## lastlogin$lastLogin")
            println("---this device value$currDeviceKey")

            // Runs in parallel with getTrustedDevices below; neither waits for the other.
            AWSClient.instance.getUserDetails(emailVal!!, object : GetDetailsHandler {
                override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {
                    if (cognitoUserDetails != null) {
                        // The whole details object is stored as JSON so other screens can read
                        // attributes without another request.
                        TinyDB(App.ctx).putString(stringRes(R.string.logged_in_user_details), Gson().toJson(cognitoUserDetails))
                        crashlytics.setCustomKey("user_email", emailVal.toString())
                        // Hide keyboard
                        activity?.let { MainActivity.hideKeyboard(it) }
                        // Cognito user attributes, keyed by attribute name (e.g. email)
                        val attrs: Map<String, String> = cognitoUserDetails.attributes.attributes
                        // update token after a successful login
                        setUserDeviceToken(attrs)

                        // setUserDeviceToken only queues work on the IO dispatcher, so the dialog
                        // closes before the token is saved.
                        hideSigninDialog()
                        // Set on each successful details fetch, not only the first.
                        SharedPrefUtils.saveData(App.ctx,stringRes(R.string.has_done_one_time_signout), true)
                        // A fragment that left its activity meanwhile has no view model to tell.
                        if (activity != null) viewModel.setAuthenticated()

                    }
                }

                // The dialog is hidden first so the toast is not covered; a null exception shows
                // no toast but is still logged.
                override fun onFailure(exception: java.lang.Exception?) {
                    hideSigninDialog()
                    exception?.let {
                        when (it) {
                            is UnknownHostException -> {
                                toastError("Unable to login. No internet connection.")
                            }
                            else -> {
                                toastError("Unable to login.")
                            }
                        }
                    }
                    // Wraps the exception so a null cause is still logged as an Exception.
                    e { Exception(exception) }
                }
            })
            // Started right after the details request, not after it completes, so device alerts
            // may appear before or after authentication is set.
            getTrustedDevices()
        }

        // Exception types are checked in order; the first matching branch picks the message.
        override fun onFailure(exception: Exception?) {
            hideSigninDialog()
            exception?.let {
                when (it) {
                    is UserNotFoundException -> {
                        toastError("Invalid email.")
                    }
                    is NotAuthorizedException -> {
                        toastError("Invalid password.")
                    }
                    is InvalidParameterException -> {
                        // Password or email field is empty. Password too short, password doesn't contain
                        // either a number. uppercase character or special character
                        if (it.message?.contains("USERNAME") == true) {
                            // Cognito reports a bad email as an InvalidParameterException whose
                            // message names USERNAME, so that text decides between the email toast
                            // and the generic one.
                            toastError("Invalid email.")
                        } else {
                            toastError(R.string.login_failed)
                        }
                    }
                    is UserNotConfirmedException -> {
                        toastError("Check your email to verify account")

                    }
                    is PasswordResetRequiredException -> {
                        // Opens a dialog that sends the user to the forgot-password screen instead
                        // of showing a toast.
                        resetPasswordAlert()
                    }
                    else -> {
                        // Any other failure, e.g. no network or throttling. A null exception shows
                        // nothing beyond hiding the dialog.
                        toastError("Unable to login.")
                    }
                }
                // Every non-null failure is logged after its message is shown.
                e { it }
            }
        }
    }


    /**
     * Called by Cognito on its background thread when it needs credentials; the user id it passes
     * becomes emailVal, so a different id changes the email used by later calls.
     */
    internal fun getUserAuthentication(
        continuation: AuthenticationContinuation,
        email: String?
    ) {
        if (email != null) {
            this.emailVal = email
            AWSClient.setUser(email)
        } else {
            // With a null id, emailVal keeps the typed email and this lookup's result is not used.
            AWSClient.instance.getUserPool().getUser(email)
        }
        // Get password
        val authenticationDetails = AuthenticationDetails(emailVal, passwordVal, null)
        // The details must be set before continueTask, which resumes sign-in and ends in onSuccess
        // or onFailure of confirmUserHandler; the third argument is null, so no validation data is
        // sent.
        continuation.setAuthenticationDetails(authenticationDetails)
        continuation.continueTask()
    }

    internal fun hideSigninDialog() {
        // hide keeps the dialog object, so the next login attempt can show the same instance
        // again.
        signInDialog?.hide()
    }

    internal fun resetPasswordAlert()
    {
        // requireActivity would throw once the fragment is detached, so the alert is skipped then.
        if(activity != null) {
            currentActivity = requireActivity()
            val myDialog= AlertDialog.Builder(currentActivity!!, R.style.AlertDialog)
            myDialog.setTitle("Password Reset Required")
            myDialog.setCancelable(false)
                .setPositiveButton("Change Password") { dialog, _ ->

                    SharedPrefUtils.saveData(App.ctx, "Forgot_Password", 2)
                    // Navigates before dismissing; the flag set just before tells the
                    // forgot-password flow this is a required reset.
                    findNavController().navigate(R.id.fragment_forgot_password)
                    dialog.dismiss()
                }
            val dialog = myDialog.create()
            dialog.show()
        }
    }

    /*
     GetDevices implementation, fetches devices and performs an action on the devices
     */
    internal fun getTrustedDevices() {
        // Asks for at most 60 devices with no pagination token, so only the first page is counted.
        AWSClient.instance.getUserPool().getUser(emailVal)
            .listDevicesInBackground(60, null, devicesHandler)
        // Both calls fetch the logged-in profile separately, so each makes its own request.
        getTrialDate()
        getOrganizationName()
    }

    /**
     * Counts how many of the user's devices were modified on the same day as this login and picks
     * the alert from that count.
     */
    var devicesHandler: DevicesHandler = object : DevicesHandler {
        override fun onSuccess(devices: List<CognitoDevice>) {
            // Counted afresh for each listing, so a second sign-in here does not count them again.
            deviceCount = 0
            // Total number of devices
            val numberOfDevices = devices.size

            //get all last modified dates from cognito
            for (i in 0 until numberOfDevices) {

                // lastModifiedDate is a java.util.Date, whose toString starts with day-of-week,
                // month and day of month, so its first ten characters name a single day.
                println("***last modified dates" +devices[i].lastModifiedDate)

                this@LoginFragment.lastModifiedDates = devices[i].lastModifiedDate.toString()
                modifiedDates = lastModifiedDates!!.substring(0, 10)
                println("***substring" +modifiedDates)

                // For example, with this device and one other modified today the count is 2 and
                // the warning applies, while 3 devices modified today lock the profile.
                if (lastLogin == modifiedDates) {
                    deviceCount += 1
                    println("***DCount" +deviceCount)
                } else {
                    println("***did not match")
                }
            }
            // Counts of 0 or 1 show nothing; the warning at exactly 2 is skipped once any of its
            // three flags has been set.
            if (deviceCount == 2) {
                if (!SharedPrefUtils.getBooleanData(
                        App.ctx,
                        "DO_NOT_SHOW_AGAIN"
                    ) && !SharedPrefUtils.getBooleanData(
                        App.ctx,
                        "IS_LEARN_MORE_CLICKED"
                    ) && !SharedPrefUtils.getBooleanData(
                        App.ctx,
                        "IS_NEW_DEVICE_ALERT_SHOWED"
                    )
                ) {
                    newDeviceAlert()
                }

            } else if (deviceCount >= 3) {
                // No flag suppresses this alert, so it appears on every sign-in while 3 or more
                // devices match today.
                accountLockedAlert()
            }
        }

        // A failed listing shows no alert, so the sign-in goes ahead without the device check.
        override fun onFailure(e: Exception) {
            log {"**list devices fails in login fragment"}
            println("**list devices fails")
        }
    }

    /**
     * Each of the three buttons stores one of the flags onSuccess of devicesHandler checks, so any
     * choice stops the warning from appearing again on this installation.
     */
    fun newDeviceAlert() {
        if(activity != null) {
            currentActivity = requireActivity()
            val builder= AlertDialog.Builder(currentActivity!!, R.style.AlertDialog)
            builder.setTitle("Device Warning ")
            builder.setMessage("Your profile is being used on two (2) devices today. Adding a third (3) device will temporarily lock your profile.")
            builder.setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    SharedPrefUtils.saveData(
                        App.ctx,
                        "IS_NEW_DEVICE_ALERT_SHOWED",
                        true
                    )
                    dialog.dismiss()
                }
                .setNegativeButton("Learn More") { dialog, which ->
                    Intercom.client().displayCarousel("15259351")
                    // The flag is saved after opening the carousel so the warning is not shown
                    // again.
                    SharedPrefUtils.saveData(App.ctx, "IS_LEARN_MORE_CLICKED", true)
                    dialog.dismiss()
                }
                .setNeutralButton("Don't Show Again") { dialog, which ->
                    SharedPrefUtils.saveData(App.ctx, "DO_NOT_SHOW_AGAIN", true)
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Both buttons log the user out, but only Ok also clears the map view model's data.
     */
    fun accountLockedAlert() {
        if(activity != null) {
            currentActivity = requireActivity()
            val builder= AlertDialog.Builder(currentActivity!!, R.style.AlertDialog)
            builder.setTitle("Account Locked")
            builder.setMessage("Your profile is temporarily locked because it is being used on three(3) or more devices today")
            builder.setCancelable(false)


                .setPositiveButton("Ok") { dialog, which ->

                    (currentActivity as MainActivity).logoutDEBUG()
                    (ViewModelProvider(currentActivity!!)[MapViewModel::class.java]).clearData()
                    // The MapViewModel is taken from the activity's store, so it is the instance
                    // the map screen shares.
                    dialog.dismiss()
                }
                .setNegativeButton("Learn More") { dialog, which ->
                    Intercom.client().displayCarousel("15259351")
                    (currentActivity as MainActivity).logoutDEBUG()
                    dialog.dismiss()
                }
            val alert = builder.create()
            alert.show()

        }
    }

    /**
     * Saves this device's FCM token to the user's DynamoDB profile, creating the profile
     * if none exists for the user's email.
     *
     * @param attrs : The Cognito user attributes. This includes the user's email, first name,
     * last name, cell phone number, job title and organization.
     *
     */
    internal fun setUserDeviceToken(attrs: Map<String, String>?) {

        // The scan below blocks, so the whole update runs on the IO dispatcher instead of the main
        // thread.
        networkDispatcher.asExecutor().execute {
            if (attrs != null) {
                val valueMap: MutableMap<String, AttributeValue> = HashMap()
                // The email comes from the Cognito attributes, not from emailVal, so it is the
                // address Cognito has on record.
                valueMap[":email"] = AttributeValue().withS(attrs[SettingsFragment.KEY_EMAIL])

                // A DynamoDB scan reads every item and applies the filter afterwards, so its cost
                // grows with the size of the table.
                val scanExpression: DynamoDBScanExpression? = DynamoDBScanExpression()
                    .withFilterExpression("email = :email")
                    .withExpressionAttributeValues(valueMap)
                // A failed scan (e.g. no network) is logged; uncaught on this thread it would end the app.
                val result: List<UserProfileAWS?>? = try {
                    // Every profile whose email matches is returned, so duplicate profiles are all
                    // updated below.
                    AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, scanExpression)
                } catch (ex: Exception) {
                    e { ex }
                    null
                }

                // A null mapper or a failed scan gives a null result, and then no token is saved or created.
                if (result != null) {


                    // The token listener's branches choose between updating and creating: a
                    // non-empty result updates the matching profiles, and an empty one creates a
                    // new profile.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (result.isNotEmpty() && task.isComplete) {
                            // Without a token (the task failed) the stored tokens stay as they are.
                            if (!task.isSuccessful) return@addOnCompleteListener
                            // task.isComplete is always true inside a completion listener, so only
                            // result.isNotEmpty decides this branch.
                            log { "updating userprofile, results ${result.size}" }
                            result.forEach {
                                // A profile already holding this token is only logged, so no save
                                // and no SNS subscription happen for it.
                                if (it?.deviceToken != task.result) {
                                    it?.deviceToken = task.result
                                    // Subscribes only when the token changed, so a repeat sign-in
                                    // on the same device does not register it again.
                                    subscribeToAppUpdates(it!!.deviceToken)
                                    // The listener runs on the main thread, so each save is sent
                                    // back to the IO executor.
                                    networkDispatcher.asExecutor().execute {
                                        // Caught here, on the worker thread, where a failed save is thrown.
                                        try {
                                            AWSClient.instance.getMapper().save(it)
                                            log { "saved ${it.email}'s new token after login: ${task.result}" }
                                        } catch (ex: Exception) {
                                            e { ex }
                                        }
                                    }
                                } else log {"${it?.email}'s token was the same as is stored: ${task.result}"}
                            }
                        } else {
                            log{"creating userprofile, was not in dynamodb"}
                            networkDispatcher.asExecutor().execute {
                                // Caught here, on the worker thread, where a failed save is thrown.
                                try {
                                    // Arguments are positional: an id built from the current time
                                    // in milliseconds, the token, then email, first name, last
                                    // name, cell phone, job title and organization, which must
                                    // match the constructor's order.
                                    AWSClient.instance.getMapper().save(
                                        UserProfileAWS(
                                            System.currentTimeMillis().toString(),
                                            // Without a token the profile is made with none; a later sign-in sets it.
                                            if (task.isSuccessful) task.result.toString() else null,
                                            attrs[SettingsFragment.KEY_EMAIL],
                                            attrs[SettingsFragment.KEY_FIRST_NAME],
                                            attrs[SettingsFragment.KEY_LAST_NAME],
                                            attrs[SettingsFragment.KEY_CELL_PHONE_NUMBER],
                                            attrs[SettingsFragment.KEY_JOB_TITLE],
                                            attrs[SettingsFragment.KEY_ORGANIZATION]
                                        )
                                    )
                                } catch (ex: Exception) {
                                    log{"could not make userprofile for first time"}
                                    e { ex }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new thread per call, because createPlatformArn makes blocking network requests.
     */
    fun subscribeToAppUpdates(deviceToken: String?) {
        // An SNS or credentials error is logged; uncaught on this thread it would end the app.
        val SNSThread = Thread { try { createPlatformArn(deviceToken) } catch (ex: Exception) { e { ex } } }
        SNSThread.start()
    }

    // Registers the device token as an SNS platform endpoint and subscribes it to the notification topic
    fun createPlatformArn(deviceToken: String?) {
        // Credentials come from a Cognito identity pool in US_EAST_1, and the SNS client uses that
        // provider for each request.
        val cognitoCredentialsProvider = CognitoCredentialsProvider("YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1)
        val snsClient = AmazonSNSClient(cognitoCredentialsProvider)
        val push = CreatePlatformEndpointRequest()
        push.setPlatformApplicationArn("arn:aws:sns:us-east-1:ACCOUNT_ID:app/GCM/OnStation-Android-Test")
        push.setToken(deviceToken)
        // Creating an endpoint for the token returns its ARN, which the subscription below needs.
        result = snsClient.createPlatformEndpoint(push)

        val subscribe= SubscribeRequest()
        subscribe.setTopicArn("arn:aws:sns:us-east-1:ACCOUNT_ID:Android_Notification")
        // The subscription is made only after the endpoint call returns, since it needs the
        // endpoint ARN.
        subscribe.setEndpoint(result!!.endpointArn)
        subscribe.setProtocol("application")

        // Protocol "application" delivers the topic's messages to the mobile endpoint.
        val subscribeResult = snsClient.subscribe(subscribe)
        subscribeResult.subscriptionArn
    }

    /**
     * Uses fixed access keys rather than the identity pool, and blocks on the network, so it must
     * be called off the main thread.
     */
    fun pushNotificationSubscribe(topicARN: String?, platformEndpointARN: String?): String? {
        val awsCred: AWSCredentials =
            BasicAWSCredentials("YOUR_ACCESS_KEY_ID", "YOUR_SECRET_KEY")
        val snsClient = AmazonSNSClient(awsCred)

        val subscribe = SubscribeRequest()
        subscribe.topicArn = topicARN
        subscribe.setEndpoint(platformEndpointARN)
        subscribe.setProtocol("application")
        val subscribeResult = snsClient.subscribe(subscribe)

        return subscribeResult.subscriptionArn
    }

     /**
      * A blank trialDate in the profile means no trial started yet, so today's date becomes the
      * stored start; otherwise the stored date is reused.
      */
     private fun getTrialDate() {
        AWSClient.instance
            .getLoggedInUserProfileAWS({
                if (it.trialDate.isNullOrBlank()) {
                    val timeStamp = Helper.parseYearMonthDate(System.currentTimeMillis())
                    // The stamp is built only for console output; the saved value is timeStamp
                    // alone.
                    val stamp = "@1234trialDateFromDynamo$timeStamp"
                    println(stamp)

                    // In both branches the date is saved before TrialLicense.startTrial runs.
                    SharedPrefUtils.saveData(App.ctx, "trialDateFromDynamo", timeStamp)
                    TrialLicense.startTrial()

                } else {
                    SharedPrefUtils.saveData(App.ctx, "trialDateFromDynamo", it.trialDate)
                    TrialLicense.startTrial()
                }

            }, {
                log { "Unable to retrieve trialDate from Dynamo" }
            })
     }

    /**
     * Stores the profile's organization for later screens; a failure only logs.
     */
    private fun getOrganizationName() {
            AWSClient.instance.getLoggedInUserProfileAWS({
                SharedPrefUtils.saveData(App.ctx, "organizationName", it.organization)
            }, {
                log { "Unable to retrieve profile for Upgrade button" }
            })
    }

    /**
     * The action bar title is set on each resume, so returning here always shows "Sign In".
     */
    override fun onResume() {
        super.onResume()
        if(activity != null) {
            var actionBar: ActionBar? = (activity as MainActivity).supportActionBar
            if (actionBar != null) {
                // The title is changed only while the bar is showing; a hidden bar keeps its text.
                if (actionBar.isShowing) {
                    actionBar.customView.findViewById<TextView>(R.id.actionbar_textview).text =
                        "Sign In"
                }
            }
        }
    }


}
