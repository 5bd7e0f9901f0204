/*
 * Lets the user enter the verification code for a username passed in the fragment arguments, or
 * ask for a new code. Clicks go through SignupConfirmationViewModel to AWSClient. Results come
 * back on the two handler fields, which show toasts and, on success, return to the login screen.
 * The hasCode argument decides whether a non-empty check guards the code field before confirming.
 */
package com.nordara.onstation.ui.signupconfirmation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.e
import com.nordara.onstation.toastError
import com.nordara.onstation.utils.validation.NonEmptyValidator
import es.dmoral.toasty.Toasty

class SignupConfirmationFragment: Fragment() {

    companion object {
        val TAG = this::class.java.simpleName
    }

    private lateinit var viewModel: SignupConfirmationViewModel
    private var kAwesomeValidation: AwesomeValidation? = null

    private var confirmedUsername: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup_confirmation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SignupConfirmationViewModel::class.java)
        // Both values are captured once here and read by the click listeners below; with no
        // arguments bundle both are null and neither button does anything.
        val username = this.arguments?.getString("username")
        // Bundle.getBoolean returns false for a missing key, so hasCode is null only when
        // arguments itself is null.
        val hasCode = this.arguments?.getBoolean("hasCode")

        view!!.findViewById<Button>(R.id.verify_account).setOnClickListener {
            if (username != null) {
                // This branch runs only when addValidation created a validator, which happens when
                // hasCode is null or false; validate() blocks the request while the code field is
                // empty.
                if (kAwesomeValidation != null &&
                    kAwesomeValidation!!.validate()
                ) {
                    confirmedUsername = username

                    val confirmCode = view!!.findViewById<EditText>(R.id.verification_code).text.toString()
                    viewModel.confirmUser(confirmCode, username, confirmUserHandler)
                }

                // With hasCode true no validator is created, so the code is sent unchecked, and
                // the two branches never both fire on one click.
                if (hasCode != null && hasCode) {
                    val confirmCode = view!!.findViewById<EditText>(R.id.verification_code).text.toString()
                    viewModel.confirmUser(confirmCode, username, confirmUserHandler)
                }
            }
        }

        if (hasCode == null || !hasCode) {
            // If no activity is attached at this point, no validator is created and the first
            // branch in the click listener never runs.
            activity?.let { addValidation(it) }
        }

        view!!.findViewById<TextView>(R.id.resend_verification_code).setOnClickListener {
            if (username != null) {
                viewModel.resendCode(username, resendVerificationCodeHandler)
            }
        }
    }

    /**
     * Clears any earlier rules, then ties the verification_code field to NonEmptyValidator, with
     * error_verification_code as the message shown on failure.
     */
    private fun addValidation(activity: FragmentActivity) {
        kAwesomeValidation = AwesomeValidation(ValidationStyle.BASIC)
        kAwesomeValidation?.clear()
        kAwesomeValidation?.addValidation(
            activity,
            R.id.verification_code,
            NonEmptyValidator(),
            R.string.error_verification_code
        )
    }

    /**
     * <p>Clicking submit will call "confirmUser" to send a code to Cognito,
     * to verify the code. This handler will return onSuccess or onFailure accordingly.</p>
     */
    private var confirmUserHandler: GenericHandler = object : GenericHandler {
        override fun onSuccess() {
            // Pops back to the login destination once the account is verified.
            findNavController().popBackStack(R.id.fragment_login, false)
            Toasty.success(App.ctx, getString(R.string.user_verified)).show()
            // Removes any validation error still shown once the account is verified.
            kAwesomeValidation?.clear()
        }

        override fun onFailure(exception: Exception) {
            // A failed confirmation keeps the user on this screen with the entered code, so they
            // can correct it or request a new one.
            Toasty.error(App.ctx, getString(R.string.error_verifying_user)).show()
        }
    }

    private var resendVerificationCodeHandler = object : VerificationHandler {
        override fun onSuccess(verificationCodeDeliveryMedium: CognitoUserCodeDeliveryDetails?) {
            Toasty.success(App.ctx, "Check your email for your new code.").show()
        }

        override fun onFailure(exception: Exception?) {
            e {  exception }
            toastError("Error resending verification code")
        }
    }

}
