/*
 * When invoked, registers itself as the click handler on the projects tab logo, so a logo click
 * toasts and navigates to the test fragment.
 */
package com.nordara.onstation.ui.home

import android.view.View
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.toast

internal class ProjectsTabLogoSetup(private val fragment: ProjectsFragment) : View.OnClickListener, () -> Unit {
    override fun invoke() {
        // Invoke only once the fragment's view exists, or the !! throws.
        val logo = fragment.view!!.findViewById<ImageView>(R.id.projects_tab_onstation_logo)
        logo.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        toast("Test fragment (debug only)")
        fragment.findNavController().navigate(R.id.fragment_test)
    }
}
