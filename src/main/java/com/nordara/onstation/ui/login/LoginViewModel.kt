/*
 * Holds login state as observable LiveData, starting from stored preferences and changed by the
 * login, logout and refusal calls. At construction, a stored logged-in flag without the
 * one-time-signout flag gives UNAUTHENTICATED and sets shouldShowSignOutDialog. Both flags
 * together give AUTHENTICATED, and no logged-in flag gives UNAUTHENTICATED. authenticate records
 * the username and starts a remote login whose result goes to the caller's handler, leaving the
 * state unchanged until setAuthenticated or refuseAuthentication is called.
 */
package com.nordara.onstation.ui.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.network.AWSClient

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

class LoginViewModel : ViewModel() {

    enum class AuthenticationState {
        UNAUTHENTICATED, AUTHENTICATED, INVALID_AUTHENTICATION
    }

    /**
     * Set through value, so construction and every state-changing method must run on the main
     * thread.
     */
    val authenticationState = MutableLiveData<AuthenticationState>()
    var shouldShowSignOutDialog = false


    init {
        val loggedIn = SharedPrefUtils.getBooleanData(App.ctx, App.ctx.getString(R.string.logged_in))
        val oneTimeSignout = SharedPrefUtils.getBooleanData(App.ctx, App.ctx.getString(R.string.has_done_one_time_signout))

        if (loggedIn) {
            if (!oneTimeSignout) {
                shouldShowSignOutDialog = true
                authenticationState.value = AuthenticationState.UNAUTHENTICATED
            } else {
                authenticationState.value = AuthenticationState.AUTHENTICATED
            }
        } else {
            authenticationState.value = AuthenticationState.UNAUTHENTICATED
        }
    }

    var username = ""

    fun refuseAuthentication() {
        authenticationState.value = AuthenticationState.UNAUTHENTICATED
    }

    fun authenticate(username: String, password: String, handler: AuthenticationHandler) {
        if (passwordIsValidForUsername(username, password)) {
            this.username = username
            AWSClient.instance.loginUser(username, handler)
        } else {
            authenticationState.value = AuthenticationState.INVALID_AUTHENTICATION
        }
    }

    fun logout() {
        authenticationState.value = AuthenticationState.UNAUTHENTICATED
        // Only the logged-in flag is cleared, so the next construction starts UNAUTHENTICATED
        // without the sign-out dialog.
        SharedPrefUtils.saveData(App.ctx, App.ctx.getString(R.string.logged_in), false)
    }

    fun setAuthenticated() {
        authenticationState.value = AuthenticationState.AUTHENTICATED
    }

    private fun passwordIsValidForUsername(username: String, password: String): Boolean =
        // TODO remove this and store credentials in data source
        true
}
