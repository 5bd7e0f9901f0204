/*
 * Shows the signed-in user's license state and offers one action for it: enter a code, open the
 * license portal in a browser, or see who manages the license. onViewCreated reads the user and
 * license fields from the fragment arguments. setLicenseStatusForViews then maps the raw status
 * string to a LicenseStatus, stores it in currentStatus, and fills the status text, image and the
 * single action button. The button's click handler reads currentStatus and the owner check again
 * at click time, so it follows whichever state was last applied. Local broadcasts are handled only
 * between onResume and onPause, and a submitted code claims one seat on its license and marks the
 * user profile active. Debug runs add buttons that overwrite the status fields and redraw the
 * screen.
 */
package com.nordara.onstation.ui.licensestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.google.gson.internal.bind.util.ISO8601Utils
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.runDebug
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.settings.SettingsFragment
import com.nordara.onstation.utils.TrialLicense
import com.nordara.onstation.views.CodeDialog
import com.nordara.onstation.views.OnStationCompoundButton
import java.text.ParsePosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The class is open, so it can be subclassed. All screen state lives in plain fields that
 * onViewCreated fills from the arguments and that setLicenseStatusForViews turns into views.
 */
open class LicenseStatusFragment : Fragment() {

    /**
     * Every coroutine in this class runs on the main dispatcher, so work launched here, such as
     * toasts and navigation, may touch the UI even when the callback that launched it came from
     * another thread.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * This stays UNSET until setLicenseStatusForViews() runs, which onViewCreated does before the
     * button listener is attached.
     */
    var currentStatus = LicenseStatus.UNSET
    /**
     * This and the other license fields start empty and keep those values when the arguments lack
     * a key or there are no arguments at all.
     */
    var licenseExpiration = ""
    var licenseOwnerEmail = ""
    var licenseOwnerFirstName = ""
    var licenseOwnerLastName = ""
    var licenseStatus = ""
    /**
     * This stays null when the fragment had no activity in onViewCreated, and every use goes
     * through a safe call.
     */
    var licenseCodeDialog: CodeDialog? = null
    var test_clickedResetLicense = false; // this is a flag for testing license

    /**
     * When no argument sets this flag it stays false, so no status can become PROJECT_USER_ONLY.
     */
    private var isProjectUserOnly = false;
    private var kMostRecentDialog: AlertDialog? = null

    companion object {

        /**
         * The portal address that openManageLicenseWebpage opens for license owners.
         */
        const val MANAGE_LICENSES_PORTAL_URL = "https://portal.example/portal/v2/login?forward=portal_main"

        /**
         * These are the argument keys that onViewCreated reads, and the caller must put its values
         * under these exact names.
         */
        const val KEY_LICENSE_STATUS: String = "status"
        const val KEY_LICENSE_EXPIRATION_DATE = "expiration"
        const val KEY_LICENSE_OWNER_EMAIL = "license_owner"
        const val KEY_LICENSE_OWNER_FIRST_NAME: String = "license_owner_first_name"
        const val KEY_LICENSE_OWNER_LAST_NAME: String = "license_owner_last_name"
        const val KEY_IS_USER_PROJECT_ONLY = "is_user_project_only"

        /**
         * These are the raw status strings as they arrive in the arguments. getLicenseStatus
         * compares them exactly, so a difference in case falls through to UNLICENSED.
         */
        const val LICENSE_STATUS_ACTIVE = "active"
        /**
         * The server sends "future" for a subscription that is waiting on payment, and
         * getLicenseStatus maps it to PENDING_PAYMENT.
         */
        const val LICENSE_STATUS_PENDING_PAYMENT = "future"
        const val LICENSE_STATUS_NON_RENEWING = "non_renewing"
        const val LICENSE_STATUS_CANCELLED = "cancelled"
        /**
         * This lives in the companion, so it is shared by every instance and outlives the
         * fragment. Here it is only ever set to true.
         */
        var isUserLicensedFromLicenceStatus: Boolean = true

        /**
         * Maps the server string to a status. "non_renewing" counts as ACTIVE, and any unknown
         * string, including an empty one, becomes UNLICENSED. UNSET and PROJECT_USER_ONLY are
         * never returned here.
         */
        fun getLicenseStatus(licenseStatusString: String): LicenseStatus {
            return  when (licenseStatusString) {
                LICENSE_STATUS_ACTIVE -> LicenseStatus.ACTIVE
                LICENSE_STATUS_PENDING_PAYMENT -> LicenseStatus.PENDING_PAYMENT
                LICENSE_STATUS_NON_RENEWING -> LicenseStatus.ACTIVE
                LICENSE_STATUS_CANCELLED -> LicenseStatus.CANCELLED
                "trial" -> LicenseStatus.TRIAL
                else -> LicenseStatus.UNLICENSED
            }
        }

        /**
         * Besides the values that getLicenseStatus returns, UNSET marks a fragment that has not
         * drawn its status yet. PROJECT_USER_ONLY is reached only through the project-user flag in
         * setLicenseStatusForViews.
         */
        enum class LicenseStatus {
            ACTIVE,
            CANCELLED,
            PENDING_PAYMENT,
            UNLICENSED,
            PROJECT_USER_ONLY,
            UNSET,
            TRIAL
        }
    }

    private var viewModel: LicenseStatusViewModel? = null

    /**
     * This affects only the "(auto-renew)" suffix that the active layout shows.
     */
    private var willRenew = false

    /**
     * This is compared with licenseOwnerEmail to decide ownership, so when it is empty the user is
     * never treated as the owner.
     */
    private var userEmail = ""

    // Get Code and process
    private val codeReceiver = object : BroadcastReceiver() {
        // Expects a "code" string and a "type" int. If the intent is null nothing happens. If the
        // code is present but the type extra is missing, the type falls back to -1 and the
        // receiver throws.
        override fun onReceive(context: Context?, intent: Intent?) {
            val code = intent?.getStringExtra("code")
            val type = intent?.getIntExtra("type", -1)
            // type is nullable only because intent is read through a safe call, so after this
            // check both values are set.
            if (code != null && type != null) {
                code.let { enteredCode ->
                    if (type != 2) {
                        // The exception is thrown inside onReceive, so a code of any type other
                        // than 2 ends here and no lookup starts.
                        throw Exception("Received unsupported code from Code Dialog")
                    }
                    uiScope.launch {
                        // On success the license must still have seats left. Otherwise, or when
                        // the code lookup fails, the user only sees a toast and nothing is saved.
                        AWSClient.getInstance().getLicenseAWSByCode(enteredCode, { licenseAWS ->
                            if (licenseAWS.hasAnyQuantityRemaining()) {
                                // Claim one license and assign it to the logged in user
                                licenseAWS.updateAssignedQuantity()
                                // The claimed seat is saved before the profile is fetched. If
                                // fetching the profile then fails, the user only gets a toast, and
                                // nothing here undoes the saved license.
                                AWSClient.getInstance().saveLicense(licenseAWS)
                                AWSClient.getInstance().getLoggedInUserProfileAWS({ userProfile ->
                                    val awsClient = AWSClient.getInstance()
                                    // This ties the profile to the subscription of the license
                                    // that was just claimed and stores the raw "active" string in
                                    // it. The fields on this fragment are not changed here.
                                    userProfile.licenseSubscriptionID = licenseAWS.subscriptionID
                                    userProfile.licenseStatus = "active"
                                    awsClient.saveUserProfile(userProfile)
                                }, {
                                    // The failure callbacks hop back through uiScope so the toast
                                    // is shown on the main thread.
                                    uiScope.launch {
                                        toastError("Unable to update user profile")
                                    }
                                })
                            } else {
                                uiScope.launch {
                                    toastError("There are no more licenses available for this code")
                                }
                            }
                        }, {
                            uiScope.launch {
                                toastError("Invalid code - please check and try again")
                            }
                        })
                    }
                }
            }
        }
    }

    // Received navigation event from status screen to license info screen
    private val licenseStatusInfoReceiver = object : BroadcastReceiver() {
        // Navigation is posted to the main dispatcher. findNavController needs the fragment to be
        // attached, which holds while the receiver is registered between onResume and onPause.
        override fun onReceive(context: Context?, intent: Intent?) {
            uiScope.launch {
                findNavController().navigate(R.id.fragment_onstation_license_info)
            }
        }
    }
    /**
     * Both receivers are given this fragment, and like the others they are registered in onResume
     * and unregistered in onPause.
     */
    private val showLicenseDialogReceiver = LicenseDialogReceiver(this)
    private val updateReceiver = UpdateReceiver(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_license_status, container, false)

        // The overload that takes the root is used here because requireView() would throw before
        // onCreateView has returned its view. This wiring also runs outside debug runs.
        setupTestingButtons(root)

        return root
    }


    /**
     * The lifecycle calls this after onViewCreated, so viewModel is still null while onViewCreated
     * runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment.
        viewModel = ViewModelProvider(this).get(LicenseStatusViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the activity's normal back handling. When the fragment is detached, the safe call
        // does nothing.
        requireView().findViewById<OnStationCompoundButton>(R.id.back).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        // The code dialog is only created when the fragment is attached to an activity. Otherwise
        // it stays null and showLicenseDialog() does nothing visible.
        this.activity?.let { activity ->
            licenseCodeDialog = CodeDialog(activity, CodeDialog.SUBSCRIPTION)
        }

        // These locals feed only the name and company labels, while the email is kept in userEmail
        // for the owner check.
        var firstName = ""
        var lastName = ""
        var organization = ""

        // With no arguments every field keeps its default, so the status maps to UNLICENSED and
        // the button offers code entry.
        arguments?.let { it ->
            firstName = it.getString(SettingsFragment.KEY_FIRST_NAME, "")
            lastName = it.getString(SettingsFragment.KEY_LAST_NAME, "")
            userEmail = it.getString(SettingsFragment.KEY_EMAIL, "")
            organization = it.getString(SettingsFragment.KEY_ORGANIZATION, "")

            // getString with a default returns the default only when the key is absent. A key
            // present with a null value would make the !! throw.
            licenseStatus = it.getString(
                KEY_LICENSE_STATUS,
                ""
            )!!

            licenseExpiration = it.getString(
                KEY_LICENSE_EXPIRATION_DATE,
                ""
            )!!

            licenseOwnerEmail = it.getString(
                KEY_LICENSE_OWNER_EMAIL,
                ""
            )!!

            licenseOwnerFirstName = it.getString(
                KEY_LICENSE_OWNER_FIRST_NAME,
                ""
            )!!

            licenseOwnerLastName = it.getString(
                KEY_LICENSE_OWNER_LAST_NAME,
                ""
            )!!

            isProjectUserOnly = it.getBoolean(
                KEY_IS_USER_PROJECT_ONLY,
                false
            )
        }

        // Empty names still leave the single separating space.
        requireView().findViewById<TextView>(R.id.user_info_first_and_last_name).text =
            "${firstName} ${lastName}"
        // An organization that is absent is shown as an empty label.
        requireView().findViewById<TextView>(R.id.user_info_company).text = organization

        // This must run after the arguments are read, because the status and owner email decide
        // the button text and what a click does.
        log { "User license status: ${licenseStatus}" }
        // This fills currentStatus, which the click listener below depends on.
        setLicenseStatusForViews()

        requireView().findViewById<TextView>(R.id.license_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The branch is picked from currentStatus when the click happens, so a debug test
                // button that changes the status also changes what this button does.
                when (currentStatus) {

                    LicenseStatus.ACTIVE -> {

                        // Non-owners get no action here. showLicenseActive() also hides the button
                        // for them.
                        if (isCurrentUserAlsoLicenseOwner()) {
                            context?.let { context ->
                                openManageLicenseWebpage(context)
                            }
                        }
                    }

                    // Owners go to the portal, and everyone else is told who their license manager
                    // is.
                    LicenseStatus.PENDING_PAYMENT, LicenseStatus.CANCELLED -> {
                        if (isCurrentUserAlsoLicenseOwner()) {
                            context?.let { context ->
                                openManageLicenseWebpage(context)
                            }
                        } else {
                           showContactManagerAlert()
                        }
                    }

                    // Unlicensed and project-only users open the same code dialog that the "enter
                    // code" label offers.
                    LicenseStatus.UNLICENSED, LicenseStatus.PROJECT_USER_ONLY -> {
                        showLicenseDialog()
                    }
                    // A trial user gets the same code dialog, shown under the "get license" label.
                    LicenseStatus.TRIAL -> {
                        showLicenseDialog()
                    }
                    LicenseStatus.UNSET -> {
                        // setLicenseStatusForViews() runs before this listener is attached and
                        // never leaves UNSET, so this branch is only reached if that order
                        // changes.
                        throw Exception("User somehow selected button with Unset license status")
                    }
                }
            }
        })

        // The status test buttons exist only in debug runs.
        runDebug {
            // These listeners replace nothing set above, because they are attached to separate
            // test buttons that stay hidden outside debug runs.
            setupTestingButtons()
        }
    }

    /**
     * The four action strings must match the ones the senders broadcast. A broadcast sent to any
     * other action never reaches these receivers.
     */
    override fun onResume() {
        super.onResume()
        // Receivers are registered only while the fragment is resumed. Each registration here
        // needs a matching unregister in onPause().
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(codeReceiver, IntentFilter("code"))
        // Profile-save broadcasts go to updateReceiver, which was given this fragment.
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(updateReceiver, IntentFilter("saveUserProfile"))
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(licenseStatusInfoReceiver, IntentFilter(
            "whats_this"))
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(showLicenseDialogReceiver, IntentFilter(
            "show_upgrade_dialog"))
    }
    /**
     * Broadcasts sent while paused are not delivered to these receivers.
     */
    override fun onPause() {
        // The unregister calls mirror the registrations in onResume one for one, so each receiver
        // is removed exactly once.
        super.onPause()

        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(codeReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(updateReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(licenseStatusInfoReceiver)
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(showLicenseDialogReceiver)
    }

    /**
     * Callers must set licenseStatus and isProjectUserOnly first, because this reads both and
     * redraws every status view. It is public and can be called again after a field changes.
     */
    fun setLicenseStatusForViews() {

        // For example, "trial" gives TRIAL and "" gives UNLICENSED, which the next check may then
        // turn into PROJECT_USER_ONLY.
        currentStatus = getLicenseStatus(licenseStatus)

        // The project-user flag only replaces UNLICENSED; a trial, active, pending or cancelled
        // status wins over it even when the flag is set.
        if (currentStatus == LicenseStatus.UNLICENSED && isProjectUserOnly) {
            currentStatus = LicenseStatus.PROJECT_USER_ONLY
        }

        // This uses the raw string, not the mapped status, so "non_renewing" shows as ACTIVE but
        // without the "(auto-renew)" suffix.
        willRenew = licenseStatus == LICENSE_STATUS_ACTIVE

        // Each layout sets its own button, texts and image, so a redraw fully replaces the
        // previous state's views, except where a layout leaves a view untouched.
        when (currentStatus) {
            LicenseStatus.ACTIVE -> showLicenseActive()
            LicenseStatus.CANCELLED -> showLicenseCancelled()
            LicenseStatus.PENDING_PAYMENT -> showLicensePendingPayment()
            LicenseStatus.UNLICENSED -> showUserUnlicensed()
            LicenseStatus.PROJECT_USER_ONLY -> showProjectUserOnly()
            LicenseStatus.TRIAL -> showLicenseTrial()
            // UNSET draws nothing, but getLicenseStatus never returns it, so this branch cannot be
            // reached from the code above.
            LicenseStatus.UNSET -> {}
        }
    }

    /**
     * The owner gets a "manage license" button. A non-owner gets an invisible button, which still
     * takes up its layout space.
     */
    private fun showLicenseActive() {

        val isLicenseOwner = isCurrentUserAlsoLicenseOwner()

        if (isLicenseOwner) {
            requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.manage_license))
        } else {
            isUserLicensedFromLicenceStatus = true
            requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.licensed))

        requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.visibility = View.VISIBLE

        // An empty expiration leaves the secondary text visible but unchanged. Example:
        // "non_renewing" with a date shows "Expires on <date>" with no suffix.
        if (licenseExpiration.length > 0) {

            // The expiration must be an ISO 8601 string, and parsing starts at offset zero.
            val parsedDate = ISO8601Utils.parse(licenseExpiration, ParsePosition(0))

            val timeInMilliseconds = parsedDate.time
            Helper.parseDate(timeInMilliseconds)

            val licenseExpirationParsedDate = ISO8601Utils.parse(licenseExpiration, ParsePosition(0))

            // The date is formatted by Helper.parseDate from epoch milliseconds, and the suffix
            // below is added only when the raw status was "active".
            var licenseExpirationText =  "Expires on ${Helper.parseDate(licenseExpirationParsedDate.time)}"

            if (shouldShowLicenseStatusAsAutoRenew()){
                licenseExpirationText += " (auto-renew)"
            }

            requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.setText(licenseExpirationText)
        }

        requireView().findViewById<ImageView>(R.id.license_status_image)?.setImageResource(R.drawable.license_status_active)
    }

    /**
     * Trial uses the active image and a "get license" button that opens the code dialog.
     */
    private fun showLicenseTrial(){
        requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.get_license))

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.trial))

        requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.visibility = View.VISIBLE

        // The trial end date is read from TrialLicense, not from the fragment arguments.
        if (TrialLicense.endDate.length > 0){
            // An empty trial end date leaves the secondary text visible with its previous content.
            val parsedDate = ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0))

            val timeInMilliseconds = parsedDate.time
            Helper.parseDate(timeInMilliseconds)

            val licenseExpirationParsedDate = ISO8601Utils.parse(TrialLicense.endDate, ParsePosition(0))

            // The text is the day count from Helper, then a tab, then "Day(s) Remaining".
            val licenseExpirationText = "${Helper.daysCountsWithoutCurrentDayAndEndDay(licenseExpirationParsedDate.time)}\tDay(s) Remaining"

            requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.setText(licenseExpirationText)

        }

        requireView().findViewById<ImageView>(R.id.license_status_image)?.setImageResource(R.drawable.license_status_active)
    }

    /**
     * The button stays visible in both cases. Its label follows the owner check, just as the click
     * handler does.
     */
    private fun showLicenseCancelled() {

        requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.VISIBLE

        if (isCurrentUserAlsoLicenseOwner()) {
            requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.manage_license))
        } else {
            requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.contact_manager))
        }

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.cancelled))
        // GONE removes the secondary line from the layout, unlike the INVISIBLE button in the
        // active layout.
        requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.license_status_image)?.setImageResource(R.drawable.license_status_cancelled)
    }

    /**
     * This matches the cancelled layout except for the primary text and the image.
     */
    private fun showLicensePendingPayment() {

        requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.VISIBLE

        if (isCurrentUserAlsoLicenseOwner()) {
            requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.manage_license))
        } else {
            requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.contact_manager))
        }

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.pending_payment))
        requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.license_status_image)?.setImageResource(R.drawable.license_status_payment_pending)
    }

    /**
     * The "enter code" label pairs with the click branch that opens the code dialog.
     */
    private fun showUserUnlicensed() {

        requireView().findViewById<TextView>(R.id.license_button)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.license_button)?.setText(stringRes(R.string.enter_code))

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.unlicensed))
        requireView().findViewById<TextView>(R.id.license_status_secondary_text)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.license_status_image)?.setImageResource(R.drawable.license_status_unlicensed)
    }

    /**
     * The unlicensed layout is applied first, including the "enter code" button, and then only the
     * primary text is replaced. Reversing the order would lose the project-user label.
     */
    private fun showProjectUserOnly() {
        // This redraws the full unlicensed layout.
        showUserUnlicensed()

        requireView().findViewById<TextView>(R.id.license_status_primary_text)?.setText(stringRes(R.string.project_user))
    }

    /**
     * The value comes from willRenew, which setLicenseStatusForViews sets from the raw status
     * string.
     */
    private fun shouldShowLicenseStatusAsAutoRenew(): Boolean {
        return willRenew
    }

    /**
     * ADJUST_NOTHING keeps the fragment's layout from resizing or panning while the dialog's
     * keyboard is open. When the dialog is null, this window change is the only effect.
     */
    private fun showLicenseDialog() {
        activity?.window?.let {
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        licenseCodeDialog?.show()
        // Clearing these flags lets the dialog's fields take focus and receive the soft keyboard.
        // It is done after show() so the window is already attached.
        licenseCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        licenseCodeDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        licenseCodeDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * The title shows the owner's email, and the message starts with the owner's first and last
     * name. Empty names leave only the spaces around them.
     */
    private fun showContactManagerAlert() {
        val messageDialogView = layoutInflater.inflate(R.layout.onstation_dialog, null)

        messageDialogView.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.VISIBLE
        messageDialogView.findViewById<TextView>(R.id.onstation_dialog_title).text = licenseOwnerEmail

        val message = "${licenseOwnerFirstName} ${licenseOwnerLastName} is your license manager and they will be able to provide more info about your license status. You may also email support@company.example for additional support."

        messageDialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = message

        messageDialogView.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
        messageDialogView.findViewById<TextView>(R.id.positive_button).text = "OK"

        // If the fragment has no activity, the view is inflated but no dialog is built or shown.
        activity?.let {
                activity ->
            val alertDialog = ( AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(messageDialogView).create())

            // The dialog cannot be cancelled, so this OK listener is the way to close it from
            // inside.
            messageDialogView.findViewById<TextView>(R.id.positive_button).setOnClickListener(DismissDialogClickListener(alertDialog))

            // Keeps a reference to the last contact-manager dialog shown.
            kMostRecentDialog = alertDialog

            // Replaces the window background so only the custom layout's own background shows.
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The width is set after show(), and the host must be MainActivity for the cast below
            // to succeed.
            alertDialog.show()

            (activity as MainActivity).setDialog75PercentWidth(alertDialog)

        }
    }

    /**
     * This check decides both the button labels and the click actions for active, pending and
     * cancelled licenses.
     */
    private fun isCurrentUserAlsoLicenseOwner(): Boolean {

        // The length checks stop two empty emails from counting as a match. The comparison is
        // exact and case-sensitive.
        return userEmail.length > 0 && licenseOwnerEmail.length > 0 && userEmail == licenseOwnerEmail
    }

    /**
     * A bare http intent is resolved to find the default web handler. Pinning the portal intent to
     * that package opens it there instead of in a chooser or another app claiming the link.
     */
    private fun openManageLicenseWebpage(context: Context) {
        // resolve the app that handles plain web links and force the portal link to open in that app
        val dummyWebIntent : Intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("http://"))
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category,
        // which is how a plain link is normally handled.
        val resolveInfo = context.packageManager.resolveActivity(dummyWebIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val chargebeePackageName = resolveInfo.activityInfo.packageName
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(MANAGE_LICENSES_PORTAL_URL)
        // Pinning the package makes the portal intent go straight to the resolved browser.
        i.setPackage(chargebeePackageName)
        context.startActivity(i)
    }

    /**
     * Launches on the main dispatcher, so callers on background threads can use it to show the
     * toast.
     */
    fun unableToRefreshToast() {
        // UnableToRefreshToastAction is created and shown inside the coroutine, on the main
        // thread.
        uiScope.launch {
            UnableToRefreshToastAction().show()
        }
    }

    /**
     * Each test button overwrites licenseStatus and isProjectUserOnly and redraws. Expiration,
     * owner and user email keep their argument values, so the owner check still uses real data.
     */
    private fun setupTestingButtons() {
        requireView().findViewById<Group>(R.id.test_buttons_group).visibility = View.VISIBLE

        // The trial buttons get shared listener objects, while the reset button below gets a
        // listener that is given this fragment.
        requireView().findViewById<Button>(R.id.reset_trial).setOnClickListener(ResetTrialClickListener)
        requireView().findViewById<Button>(R.id.end_trial).setOnClickListener(DebugEndTrialClickListener)

        requireView().findViewById<Button>(R.id.test_active).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Raw "active" also sets willRenew, so the auto-renew suffix appears when an
                // expiration is present.
                licenseStatus = LICENSE_STATUS_ACTIVE
                isProjectUserOnly = false
                setLicenseStatusForViews()
            }
        })
        requireView().findViewById<Button>(R.id.test_pending_payment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                licenseStatus = LICENSE_STATUS_PENDING_PAYMENT
                isProjectUserOnly = false
                setLicenseStatusForViews()
            }
        })
        requireView().findViewById<Button>(R.id.test_cancelled).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                licenseStatus = LICENSE_STATUS_CANCELLED
                isProjectUserOnly = false
                setLicenseStatusForViews()
            }
        })
        requireView().findViewById<Button>(R.id.test_unlicensed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any unknown string maps to UNLICENSED through the else branch of
                // getLicenseStatus().
                licenseStatus = "default value"
                isProjectUserOnly = false
                setLicenseStatusForViews()
            }
        })
        requireView().findViewById<Button>(R.id.test_project_user_only).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                licenseStatus = "default value"
                // With an unknown status this flag turns UNLICENSED into PROJECT_USER_ONLY.
                isProjectUserOnly = true
                setLicenseStatusForViews()
            }
        })
        // Unlike the other test listeners, this one is given the fragment itself.
        requireView().findViewById<Button>(R.id.reset_license).setOnClickListener(ResetLicenseClickListener(this))
    }

    /**
     * This takes the inflated root because it runs from onCreateView, before requireView() can
     * work. Unlike the overload above it is not limited to debug runs.
     */
    private fun setupTestingButtons(root: View) {
        root.findViewById<Button>(R.id.btn_testing).setOnClickListener {
            TrialLicense.DEBUG_resetTrial()
        }
    }
}
