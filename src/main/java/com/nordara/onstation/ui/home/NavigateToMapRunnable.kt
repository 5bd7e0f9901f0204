/*
 * The fragment is read from the listener when the runnable runs. If it is no longer attached to an
 * activity, nothing changes.
 */
package com.nordara.onstation.ui.home

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordara.onstation.R

/**
 * Opens the map tab for the project that was just enabled: the map graph replaces the projects
 * graph and the map item of the bottom navigation is marked checked.
 */
class NavigateToMapRunnable(private val listener: NavigateToMapOnNewlyEnabledProjectListener) : Runnable {
    override fun run() {
        val fragment = listener.fragment
        val activity = fragment.activity ?: return
        fragment.activityNavController.setGraph(R.navigation.map_navigation)
        // Index 2 is the third menu item; a null anywhere along the chain skips the check mark.
        activity.findViewById<BottomNavigationView>(R.id.nav_view)?.menu?.getItem(2)?.isChecked = true
    }
}
