/*
 * Callback for AWS mobile client user-state results; both methods have empty bodies, so results
 * and errors are dropped.
 */
package com.nordara.onstation

import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails

class UserStateCallback : Callback<UserStateDetails> {
    override fun onResult(userStateDetails: UserStateDetails) {
    }

    override fun onError(e: Exception) {
    }
}
