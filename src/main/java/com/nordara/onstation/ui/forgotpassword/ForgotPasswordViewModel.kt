/*
 * Forwards a password-reset request for a username to the shared AWS client, which reports the
 * outcome through the given handler.
 */
package com.nordara.onstation.ui.forgotpassword

import androidx.lifecycle.ViewModel

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.nordara.onstation.network.AWSClient

class ForgotPasswordViewModel : ViewModel() {

    fun resetUserPassword(username: String, handler: ForgotPasswordHandler) {
        AWSClient.instance.resetUserPassword(username, handler)
    }
}
