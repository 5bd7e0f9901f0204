/*
 * Thin pass-through from the confirmation screen to AWSClient. It holds no state, and results
 * reach the caller only through the handler it passes in.
 */
package com.nordara.onstation.ui.signupconfirmation

import androidx.lifecycle.ViewModel
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.nordara.onstation.network.AWSClient

class SignupConfirmationViewModel: ViewModel() {

    companion object {
        val TAG = this::class.java.simpleName
    }

    /**
     * The parameters arrive code first but AWSClient takes the username first, so the order is
     * swapped here.
     */
    fun confirmUser(confirmCode: String, username: String, confirmUserHandler: GenericHandler) {
        AWSClient.instance.confirmUser(username, confirmCode, confirmUserHandler)
    }

    fun resendCode(username: String, handler: VerificationHandler) {
        AWSClient.instance.resendUserVerificationCode(username, handler)
    }
}
