/*
 * Passes attribute updates straight to the shared AWSClient instance. It holds no state, so the
 * outcome reaches the caller's handler directly.
 */
package com.nordara.onstation.ui.settings

import androidx.lifecycle.ViewModel
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.nordara.onstation.network.AWSClient

class SettingsViewModel : ViewModel() {

    fun updateUserAttributes(user: String, attrs: CognitoUserAttributes, handler: UpdateAttributesHandler) {
        AWSClient.instance.updateAttributes(user, attrs, handler)
    }
}
