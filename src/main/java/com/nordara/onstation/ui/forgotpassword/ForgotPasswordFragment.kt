/*
 * Runs a two-stage password reset for a user's email address. The first tap of the button passes
 * the email to the view model's resetUserPassword with forgotPasswordHandler. When the handler's
 * getResetCode callback fires, it keeps the continuation, builds validation rules, reveals the
 * new-password fields and rebinds the same button so the next tap submits the new password and
 * code through that continuation. The outcome returns to the same handler: onSuccess pops back to
 * login, and onFailure maps the exception type to a toast. The flags for password visibility and
 * icon position are shared between the text watchers, the eye-icon listeners and
 * toggleSeePassword.
 */
package com.nordara.onstation.ui.forgotpassword

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.login.LoginFragment
import com.nordara.onstation.utils.validation.NonEmptyValidator
import com.nordara.onstation.utils.validation.PasswordLengthValidator

import es.dmoral.toasty.Toasty

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

class ForgotPasswordFragment : Fragment() {


    /**
     * Assigned in onActivityCreated. The click listener set in onViewCreated reads it only when
     * tapped, so it is set by then.
     */
    private lateinit var viewModel: ForgotPasswordViewModel
    /**
     * Stored by getResetCode, but the submit listener calls the callback's own parameter rather
     * than this field.
     */
    var forgotPasswordContinuation: ForgotPasswordContinuation? = null
    private val tinyDB = TinyDB(App.ctx)

    companion object {

        val TAG = this::class.java.simpleName
        // The fields toggleSeePassword knows; any other value is ignored there.
        const val NEW_PASSWORD = 1
        const val CONFIRM_NEW_PASSWORD = 2
    }

    /**
     * moveToLeft sets both moved-left flags in one call, and each text watcher clears only its own
     * flag after moving its icon back.
     */
    var firstMovedLeft = false
    var secondMovedLeft = false
    var firstMovedRight = false
    var secondMovedRight = false
    /**
     * Per-field visibility state that toggleSeePassword flips; false means the characters are
     * masked.
     */
    private var showFirstPassword = false
    private var showSecondPassword = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        //Setup the layout
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // A stored value of 1 or 2 sets the intro text and button label, and 2 also prefills the
        // email saved by the login screen. Any other value keeps the layout's defaults.
        if (SharedPrefUtils.getIntData(App.ctx, "Forgot_Password") == 1) {

            requireView().findViewById<TextView>(R.id.context_info).text =
                "Enter your email address and tap Forgot Password button to start the reset process."

            requireView().findViewById<Button>(R.id.forgot_password_button).text =
                "Forgot Password"

        } else if (SharedPrefUtils.getIntData(App.ctx, "Forgot_Password") == 2) {
            requireView().findViewById<EditText>(R.id.email_field).setText(
                LoginFragment.emailSaved)

            requireView().findViewById<TextView>(R.id.context_info).text =
                "Enter your email address and tap Forgot Password button to start the reset process."

            requireView().findViewById<Button>(R.id.forgot_password_button).text =
                "Forgot Password"
        }

        // First-stage listener. getResetCode replaces it, so after a code is sent, taps submit a
        // new password instead of requesting another code.
        requireView().findViewById<Button>(R.id.forgot_password_button).setOnClickListener {

            val emailInput =
                requireView().findViewById<EditText>(R.id.email_field).text.toString()

            // Blank input, whether empty or whitespace only, never reaches the network and only
            // shows a warning.
            if (emailInput.isNotBlank()) {
                viewModel.resetUserPassword(emailInput, forgotPasswordHandler)
            } else {
                Toasty.warning(
                    App.ctx,
                    getString(R.string.please_enter_email)
                )
                    .show()
            }
        }
        // Before each edit, if the eye icon was shifted left, it is shifted back once and the flag
        // is cleared, so later keystrokes leave it alone.
        requireView().findViewById<EditText>(R.id.new_password)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    if (firstMovedLeft) {
                        moveToRight(
                            requireView().findViewById(
                                R.id.show_first_password
                            )
                        )
                        firstMovedLeft = false
                    }
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }


            })

        // Same rule as the new_password watcher, using the second icon and secondMovedLeft.
        requireView().findViewById<EditText>(R.id.confirm_new_password)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    if (secondMovedLeft) {
                        moveToRight(
                            requireView().findViewById(
                                R.id.show_second_password
                            )
                        )
                        secondMovedLeft = false
                    }
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }

            })

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives
        // configuration changes of the fragment's view.
        viewModel = ViewModelProvider(this).get(ForgotPasswordViewModel::class.java)
    }

    /**
     * One handler instance serves both stages: the request for a code and the final submit via
     * continueTask both report back here.
     */
    private var forgotPasswordHandler: ForgotPasswordHandler = object : ForgotPasswordHandler {

        override fun onSuccess() {
            Toasty.success(
                App.ctx,
                stringRes(R.string.password_successfully_reset)
            ).show()
            // Pops back to the login destination, which stays on the back stack, unless the user
            // has already left this screen.
            if (view != null) findNavController().popBackStack(R.id.fragment_login, false)
        }

        // Second stage, reached once a reset code has been sent for the entered email.
        override fun getResetCode(_forgotPasswordContinuation: ForgotPasswordContinuation) {
            forgotPasswordContinuation = _forgotPasswordContinuation
            // The user may have left this screen while the code was requested: no fields to show.
            if (view == null) return

            // All three rules go into one validator, so the single validate() call in the submit
            // listener checks them together and fails if any of them fails.
            val rulesFinalCheck = AwesomeValidation(ValidationStyle.COLORATION)

            val newPasswordValidator = PasswordLengthValidator()
            newPasswordValidator.setPasswordIcon(requireView().findViewById(R.id.show_first_password))
            rulesFinalCheck.addValidation(
                activity as Activity,
                R.id.new_password,
                newPasswordValidator, R.string.error_password
            )

            // Both password fields get the same length rule. Whether the two entries match is
            // checked separately at submit time.
            val confirmPasswordValidator = PasswordLengthValidator()
            confirmPasswordValidator.setPasswordIcon(requireView().findViewById(R.id.show_second_password))
            rulesFinalCheck.addValidation(
                activity as Activity,
                R.id.confirm_new_password,
                confirmPasswordValidator, R.string.error_password
            )

            rulesFinalCheck.addValidation(
                activity as Activity,
                R.id.verification_code,
                NonEmptyValidator(), R.string.error_verification_code
            )

            (activity as MainActivity?)?.let { activity ->

                activity.alertCodeHasBeenSent {

                    // Runs only inside the callback handed to alertCodeHasBeenSent. With no
                    // activity attached, the continuation is kept but the screen stays in the
                    // email stage.
                    activity.supportActionBar?.title = "New Password"

                    requireView().findViewById<TextView>(R.id.context_info).text =
                        getString(R.string.please_enter_new_password_and_verification_code)

                    requireView().findViewById<EditText>(R.id.email_field).clearFocus()

                    // Locks the email so it can't change while the code sent for that address is
                    // pending.
                    requireView().findViewById<EditText>(R.id.email_field).isFocusable = false

                    requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.new_password_group).visibility =
                        View.VISIBLE

                    // The eye-icon listeners are attached only now, when the password fields
                    // become visible.
                    requireView().findViewById<ImageView>(R.id.show_first_password).setOnClickListener {
                        toggleSeePassword(NEW_PASSWORD)
                    }
                    requireView().findViewById<ImageView>(R.id.show_second_password).setOnClickListener {
                        toggleSeePassword(CONFIRM_NEW_PASSWORD)
                    }

                    requireView().findViewById<Button>(R.id.forgot_password_button).text =
                        getString(R.string.set_new_password)

                    // Replaces the first-stage listener on the same button.
                    requireView().findViewById<Button>(R.id.forgot_password_button)
                        .setOnClickListener {

                            val pass1 =
                                requireView().findViewById<EditText>(R.id.new_password).text.toString()
                            val pass2 =
                                requireView().findViewById<EditText>(R.id.confirm_new_password).text.toString()
                            val code =
                                requireView().findViewById<EditText>(R.id.verification_code).text.toString()

                            // Order matters: the rules run first, then the match check, and only
                            // then are the password and code set before continueTask sends them.
                            // For example, "abc12345" against "abc1234" shows the mismatch toast
                            // and nothing is sent.
                            if (rulesFinalCheck.validate()) {
                                if (pass1 == pass2) {
                                    _forgotPasswordContinuation.setPassword(pass1)
                                    _forgotPasswordContinuation.setVerificationCode(code)
                                    _forgotPasswordContinuation.continueTask()
                                } else {
                                    toastError(stringRes(R.string.passwords_do_not_match))
                                }
                            }
                        }
                }
            }
        }

        override fun onFailure(e: Exception) {
            // Known service errors get specific messages, and any other exception falls back to
            // the generic reset-failed string.
            when (e) {
                is CodeMismatchException -> {
                    toastError("Invalid code.")
                }
                is UserNotFoundException -> {
                    toastError("Email address not found — check email and try again")
                }
                is InvalidParameterException -> {
                    toastError("Check your email to verify account")
                }
                else -> {
                    toastError(R.string.unable_to_reset_password)
                }
            }

            e { e }
        }
    }

    /**
     * Each call flips the chosen field's flag and applies the result. On NEW_PASSWORD the first
     * call goes from false to true and shows plain text with the show icon; the next call masks it
     * again. Any other value returns without changing anything.
     */
    fun toggleSeePassword(whichField:Int) {

        val visible: Boolean?
        val fieldEditText: EditText?
        val toggleImageView: ImageView?

        when (whichField) {
            NEW_PASSWORD -> {
                showFirstPassword = !showFirstPassword
                visible = showFirstPassword
                fieldEditText = requireView().findViewById<EditText>(R.id.new_password)
                toggleImageView = requireView().findViewById<ImageView>(R.id.show_first_password)
            }
            CONFIRM_NEW_PASSWORD -> {
                showSecondPassword = !showSecondPassword
                visible = showSecondPassword
                fieldEditText = requireView().findViewById<EditText>(R.id.confirm_new_password)
                toggleImageView = requireView().findViewById<ImageView>(R.id.show_second_password)
            }
            else -> return
        }

        visible?.let {

            fieldEditText?.let { field ->

                toggleImageView?.let { image ->

                    if (!it) {
                        // Masked: the password input type plus PasswordTransformationMethod hides
                        // the typed characters.
                        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        field.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                        image.setImageDrawable(
                            ActivityCompat.getDrawable(
                                App.ctx,
                                R.drawable.icon_password_hide
                            )
                        )
                    } else {

                        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        // Visible: HideReturnsTransformationMethod shows the characters as typed.
                        field.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        image.setImageDrawable(
                            ActivityCompat.getDrawable(
                                App.ctx,
                                R.drawable.icon_password_show
                            )
                        )

                    }

                    // Places the cursor after the last character so typing continues at the end.
                    field.setSelection(field.text.toString().length)
                }
            }
        }
    }

    /**
     * Multiplies the icon's end margin by 5, for example 8px to 40px, unless both moved-left flags
     * are already set. One call sets both flags, so a second call returns early until a watcher
     * clears one of them.
     */
    fun moveToLeft(imageView: ImageView) {
        if (!firstMovedLeft || !secondMovedLeft) {
            val params: ConstraintLayout.LayoutParams =
                imageView.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginEnd(params.marginEnd * 5)
            imageView.setLayoutParams(params)
        } else return

        if (!firstMovedLeft)
            firstMovedLeft = true

        if (!secondMovedLeft)
            secondMovedLeft = true

    }

    /**
     * Divides the end margin by 5 with integer division, for example 40px back to 8px. One call
     * sets both moved-right flags, and nothing shown clears them, so later calls return without
     * moving the icon.
     */
    fun moveToRight(imageView: ImageView) {
        if (!firstMovedRight || !secondMovedRight) {
            val params: ConstraintLayout.LayoutParams =
                imageView.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginEnd(params.marginEnd / 5)
            imageView.setLayoutParams(params)
        } else return

        if (!firstMovedRight)
            firstMovedRight = true

        if (!secondMovedRight)
            secondMovedRight = true
    }
}
