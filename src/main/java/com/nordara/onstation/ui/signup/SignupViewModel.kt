/*
 * Tracks one Cognito sign-up attempt for the UI. registerUser records the username and attributes,
 * then hands the request and one shared SignUpHandler to AWSClient. The handler's callbacks move
 * registrationState from UNREGISTERED to REGISTERED, UNCONFIRMED or FAILED, and observers of the
 * LiveData fields react to those changes.
 */
package com.nordara.onstation.ui.signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.nordara.onstation.e
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError

class SignupViewModel: ViewModel() {

    companion object {
        val TAG = this::class.java.simpleName
    }

    var userAttributes: CognitoUserAttributes? = null

    enum class RegistrationState{
        UNREGISTERED, REGISTERED, UNCONFIRMED, FAILED
    }

    val registrationState = MutableLiveData<RegistrationState>()
    val username = MutableLiveData<String>()
    /**
     * Built once in init and reused for every registration, so each attempt reports into the same
     * registrationState.
     */
    private var signUpHandler: SignUpHandler

    init {
        registrationState.value = RegistrationState.UNREGISTERED
        username.value = null
        signUpHandler = object : SignUpHandler {
            override fun onSuccess(user: CognitoUser, signUpResult: SignUpResult) {
                // An unconfirmed result means the account exists but still needs a verification
                // code, so it maps to UNCONFIRMED rather than FAILED.
                if (signUpResult.userConfirmed) {
                    registrationState.value = RegistrationState.REGISTERED
                } else {
                    registrationState.value = RegistrationState.UNCONFIRMED
                }
            }

            override fun onFailure(exception: Exception) {
                e { exception }
                // Only a duplicate username gets its own message; every other failure shows the
                // generic one, and both end in FAILED.
                if (exception is UsernameExistsException) {
                    toastError("Error: User already exists")
                } else {
                    toastError("Error signing up.")
                }
                registrationState.value = RegistrationState.FAILED
            }
        }
    }

    fun registerUser(usernameProvided: String, password: String, userAttributes: CognitoUserAttributes) {
        // Username and attributes are stored before the request starts, so they are already set
        // whenever a callback runs.
        this.userAttributes = userAttributes
        this.username.value = usernameProvided
        AWSClient.instance.registerUser(usernameProvided, password, userAttributes, signUpHandler)
    }
}
