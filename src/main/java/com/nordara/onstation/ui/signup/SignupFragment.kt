/*
 * Collects sign-up details, checks them with AwesomeValidation, asks the user to confirm the email
 * address in a dialog, and only then passes the data to SignupViewModel.registerUser and records
 * an analytics event. onViewCreated wires the touch, register and show-password listeners, and
 * onActivityCreated creates the view model, observes its registrationState and builds the
 * validator; until that validator exists the register button does nothing. A REGISTERED state
 * shows a toast, and an UNCONFIRMED state shows a verification dialog whose OK button pops back to
 * the login destination. Both dialogs are kept in fields so their own button listeners can dismiss
 * them.
 */
package com.nordara.onstation.ui.signup

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.utils.validation.NonEmptyValidator
import com.nordara.onstation.utils.validation.PasswordLengthValidator

class SignupFragment : Fragment() {

    companion object {
        val TAG = this::class.java.simpleName
    }

    /**
     * Stays null until addValidation runs in onActivityCreated; while it is null, the register
     * button's check `validate() == true` is false and nothing is sent.
     */
    private var kAwesomeValidation: AwesomeValidation? = null
    /**
     * False means the password is masked; each tap on the eye icon flips it before the field is
     * restyled.
     */
    private var showPassword: Boolean = false

    /**
     * Set in onActivityCreated, which runs after onViewCreated; the confirm dialog's Yes handler
     * relies on it being set by the time it is tapped.
     */
    private lateinit var viewModel: SignupViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the keyboard on the first touch of the scroll area; returning false leaves the
        // event unconsumed, so scrolling still works.
        view.findViewById<ScrollView>(R.id.scrollview_root).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                activity?.let { MainActivity.hideKeyboard(it) }
            }
            false
        }

        view.findViewById<Button>(R.id.register_account).setOnClickListener {
            // validate() runs every rule registered in addValidation; the field values below are
            // read and trimmed only when all of them pass.
            if (kAwesomeValidation?.validate() == true) {
                // Keys follow Cognito attribute naming, with the "custom:" prefix marking
                // user-pool custom attributes.
                val attrs = CognitoUserAttributes()

                val email = view.findViewById<EditText>(R.id.email_field).text.toString().trim()
                val pwd = view.findViewById<EditText>(R.id.password_field).text.toString().trim()
                val fname = view.findViewById<EditText>(R.id.first_name).text.toString().trim()
                val lname = view.findViewById<EditText>(R.id.last_name).text.toString().trim()
                val org = view.findViewById<EditText>(R.id.organization).text.toString().trim()
                val title = view.findViewById<EditText>(R.id.job_title).text.toString().trim()
                val phone = view.findViewById<EditText>(R.id.cell_phone).text.toString().trim()

                attrs.addAttribute("email", email)
                attrs.addAttribute("given_name", fname)
                attrs.addAttribute("family_name", lname)
                attrs.addAttribute("custom:companyName", org)
                attrs.addAttribute("custom:jobTitle", title)
                // The number is sent as its digits alone with a +1 prefix, unless the user typed a
                // country code; for example "(555) 123-4567" and "+1 555-123-4567" are both stored
                // as "+15551234567".
                val digits = phone.filter { it.isDigit() }
                // The length test catches country codes typed without "+": "44 20 7946 0000" has
                // 12 digits and becomes "+442079460000", while a 10-digit number gets "+1".
                attrs.addAttribute("phone_number", if (phone.startsWith("+") || digits.length > 10) "+$digits" else "+1$digits")

                // The cast requires the fragment to be attached to an activity when the button is
                // tapped.
                MainActivity.hideKeyboard(activity as Activity)
                // Registration is not started here; it happens only if the user taps Yes in the
                // confirmation dialog.
                confirmEmail(email, pwd, attrs)
            }
        }

        view.findViewById<ImageView>(R.id.show_password).setOnClickListener {
            showPassword = !showPassword
            // Masked branch: the password input type and PasswordTransformationMethod hide the
            // characters, and the icon switches to the hide drawable.
            if (!showPassword) {
                view.findViewById<EditText>(R.id.password_field).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                view.findViewById<EditText>(R.id.password_field).transformationMethod =
                    PasswordTransformationMethod.getInstance()
                view.findViewById<ImageView>(R.id.show_password)
                    .setImageDrawable(ContextCompat.getDrawable(App.ctx, R.drawable.icon_password_hide))
            } else {
                // Each state sets its own text input type; the transformation method is set after it.
                view.findViewById<EditText>(R.id.password_field).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                view.findViewById<EditText>(R.id.password_field).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                view.findViewById<ImageView>(R.id.show_password)
                    .setImageDrawable(ContextCompat.getDrawable(App.ctx, R.drawable.icon_password_show))
            }
            // Moves the cursor to the end of the text after the input type and transformation
            // change, so typing continues where the text ends.
            view.findViewById<EditText>(R.id.password_field)
                .setSelection(view.findViewById<EditText>(R.id.password_field).text.toString().length)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned while the
        // fragment's ViewModelStore lives.
        viewModel = ViewModelProvider(this).get(SignupViewModel::class.java)

        // Observed with the view lifecycle owner; UNREGISTERED, FAILED and null are ignored, so a
        // failure gives no feedback from this fragment.
        viewModel.registrationState
            .observe(viewLifecycleOwner, Observer { state ->
                when (state) {
                    SignupViewModel.RegistrationState.UNREGISTERED -> {
                    }

                    SignupViewModel.RegistrationState.REGISTERED -> {
                        toast("User has been registered")
                    }

                    SignupViewModel.RegistrationState.FAILED -> {
                    }

                    SignupViewModel.RegistrationState.UNCONFIRMED -> {
                        tellUserToCheckEmail()
                    }

                    null -> {
                    }
                }
            })

        // Done here because the validator needs the activity, and the password rule calls
        // requireView(), which exists since onViewCreated has already run.
        activity?.let { addValidation(it) }
    }

    /**
     * Each dialog call replaces the stored reference, so dismiss() always acts on the most
     * recently created dialog.
     */
    var checkEmailDialog: AlertDialog? = null
    var confirmEmailDialog: AlertDialog? = null
    /**
     * Shows the entered email for a final check; Yes registers and logs analytics, No just closes
     * the dialog and keeps the form.
     */
    private fun confirmEmail(email: String, password:String, attrs: CognitoUserAttributes) {
        val view = layoutInflater.inflate(R.layout.onstation_dialog, null)
        view.findViewById<TextView>(R.id.onstation_dialog_title).text = "Are you sure your email address is correct?"
        view.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.onstation_dialog_message).text = email
        view.findViewById<TextView>(R.id.positive_button).text = "Yes"
        view.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            // The view model call comes first and the dialog is dismissed afterwards; the outcome
            // arrives later through registrationState.
            viewModel.registerUser(email, password, attrs)
            confirmEmailDialog?.dismiss()
            // Shadows the email parameter with the value read back from the attribute map.
            val email = attrs.attributes["email"]
            val company = attrs.attributes["custom:companyName"]
            // The sign-up event is recorded only when a company name is present and not blank;
            // otherwise registration goes ahead without analytics.
            if (!company.isNullOrBlank()) {
                val event = AnalyticsEvent.builder().name("User Sign Up")
                    .addProperty("Company", company)
                    .addProperty("User Email", email!!)
                    .build()
                log {"UserSignUp event 150" + event.toString()}
                Amplify.Analytics.recordEvent(event)
                log {"UserSignUp here 150"}
            }
        }
        view.findViewById<TextView>(R.id.negative_button).text = "No"
        view.findViewById<TextView>(R.id.negative_button).setOnClickListener {
            confirmEmailDialog?.dismiss()
        }
        // Cancelable, so Back or an outside tap closes it without registering, the same as No.
        confirmEmailDialog = AlertDialog.Builder(activity as Activity).setCancelable(true).setView(view).create()
        confirmEmailDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
            ))
        confirmEmailDialog?.show()
        (activity as MainActivity).setDialog75PercentWidth(this.confirmEmailDialog)
    }

    /**
     * Shown on UNCONFIRMED; tells the user a verification email was sent and then leaves the
     * sign-up screen.
     */
    private fun tellUserToCheckEmail() {
        val view = layoutInflater.inflate(R.layout.onstation_dialog, null)
        view.findViewById<TextView>(R.id.onstation_dialog_title).text = "Email Verification Sent"
        view.findViewById<TextView>(R.id.onstation_dialog_title).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.onstation_dialog_message).text = "Check your email inbox to verify your account"
        view.findViewById<TextView>(R.id.positive_button).text = stringRes(R.string.ok)
        view.findViewById<TextView>(R.id.positive_button).setOnClickListener {
            checkEmailDialog?.dismiss()
            // Pops back to the login destination with inclusive false, so login stays on the stack
            // and becomes visible.
            findNavController().popBackStack(R.id.fragment_login, false)
            val attrs = CognitoUserAttributes()
        }
        // Not cancelable, so the only way out is OK, which pops the back stack to the login
        // destination.
        checkEmailDialog = AlertDialog.Builder(activity as Activity).setCancelable(false).setView(view).create()
        checkEmailDialog?.show()
        checkEmailDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(App.ctx, R.color.black_with_transparency)
            ))
        (activity as MainActivity).setDialog75PercentWidth(this.checkEmailDialog)
    }

    /**
     * Null passes; input under 10 characters after trimming fails, for example "555-1234";
     * otherwise the whole untrimmed input must match Patterns.PHONE, as "(555) 123-4567" does.
     */
    inner class PhoneLengthValidator : SimpleCustomValidation {
        override fun compare(input: String?): Boolean {
            if (input == null) return true
            if (input.trim().length < 10) return false
            return Patterns.PHONE.toRegex().matches(input)
        }

    }

    /**
     * Each call builds a fresh validator with one rule per field, replacing any earlier one; BASIC
     * style reports failures on the fields with the given string resources.
     */
    private fun addValidation(activity: FragmentActivity) {
        kAwesomeValidation = AwesomeValidation(ValidationStyle.BASIC)
        kAwesomeValidation?.let {
            // Mail Validation
            it.addValidation(activity, R.id.email_field, android.util.Patterns.EMAIL_ADDRESS, R.string.error_email)

            val pwdValidator = PasswordLengthValidator()
            // Gives the password rule the eye icon so it can act on it alongside the field.
            pwdValidator.setPasswordIcon(requireView().findViewById<ImageView>(R.id.show_password))
            it.addValidation(activity, R.id.password_field, pwdValidator, R.string.error_password)
        }
        kAwesomeValidation?.addValidation(activity, R.id.first_name, NonEmptyValidator(), R.string.error_name)
        kAwesomeValidation?.addValidation(activity, R.id.last_name, NonEmptyValidator(), R.string.error_name)
        kAwesomeValidation?.addValidation(activity, R.id.organization, NonEmptyValidator(), R.string.error_organization)
        kAwesomeValidation?.addValidation(activity, R.id.job_title, NonEmptyValidator(), R.string.error_job_title)
        // The phone field uses the inner PhoneLengthValidator, not a library pattern, so null
        // input passes.
        kAwesomeValidation?.addValidation(activity, R.id.cell_phone, PhoneLengthValidator(), R.string.error_phone_number)
    }
}
