/*
 * Subclassing TypeToken keeps the CognitoUserDetails type available at runtime for Gson.
 */
package com.nordara.onstation.ui.home

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.google.gson.reflect.TypeToken

internal class UserDetailsTypeToken : TypeToken<CognitoUserDetails>() {}
