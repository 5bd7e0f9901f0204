/*
 * Gson type token that preserves the generic CognitoUserDetails type for deserialization.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.google.gson.reflect.TypeToken

class CognitoUserDetailsToken : TypeToken<CognitoUserDetails>() {}
