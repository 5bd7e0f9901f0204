/*
 * Reads the email typed on the sign-up-with-code screen and, if it is not blank, navigates to the
 * confirmation screen marked as having a code.
 */
package com.nordara.onstation.ui.signupwithcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.App
import com.nordara.onstation.R
import es.dmoral.toasty.Toasty

class SignupWithCodeFragment : Fragment() {

    private lateinit var viewModel: SignupWithCodeViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup_with_code, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SignupWithCodeViewModel::class.java)

        // This runs in onActivityCreated, which comes after onCreateView, so requireView() returns
        // the inflated layout.
        val btn = requireView().findViewById<Button>(R.id.confirm_this_email)
        btn.setOnClickListener {
            // The field is looked up and read on each click, so whatever text is current at tap
            // time is sent.
            val ed = requireView().findViewById<EditText>(R.id.email)
            val username = ed.text.toString()
            // Whitespace-only input counts as blank and shows the warning. Other text is passed
            // untrimmed as "username", together with hasCode = true.
            if (username.isNotBlank()) {
                val bundle = bundleOf("username" to username, "hasCode" to true)
                findNavController().navigate(R.id.fragment_signup_confirmation, bundle)
            } else {
                Toasty.warning(App.ctx, getString(R.string.please_enter_email)).show()
            }
        }

    }
}
