/*
 * On click, fetches the user's details through the view model and, on success, opens the settings
 * screen with their attributes as JSON. On failure, it logs the exception and shows an error
 * toast.
 */
package com.nordara.onstation.ui.home

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.google.gson.Gson
import com.nordara.onstation.R
import com.nordara.onstation.e
import com.nordara.onstation.toastError

internal class UserDetailsClickListener(
    private val fragment: ProjectsFragment,
    // Read on each click, so later changes to the email are seen
    private val email: () -> String
) : View.OnClickListener {
    override fun onClick(v: View) {
        val handler = object : GetDetailsHandler {
            override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {
                // A null details object on success is silently ignored, with no navigation and no
                // error shown.
                cognitoUserDetails?.let {
                    val bundle = Bundle()
                    // Gson turns the attributes into one string so they fit in the bundle under
                    // "details".
                    bundle.putString("details", Gson().toJson(it.attributes))
                    fragment.findNavController().navigate(R.id.fragment_settings, bundle)
                }
            }

            override fun onFailure(exception: Exception) {
                e { exception }
                toastError("Unable to get user details")
            }
        }

        fragment.projectsViewModel.getUserDetails(email(), handler)
    }
}
