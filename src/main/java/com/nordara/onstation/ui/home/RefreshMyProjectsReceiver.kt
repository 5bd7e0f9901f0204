/*
 * Refreshes the fragment's added-projects list whenever the broadcast arrives. The refresh is
 * launched in the fragment's uiScope rather than run directly in onReceive.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class RefreshMyProjectsReceiver(private val fragment: ProjectsFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        fragment.uiScope.launch {
            fragment.refreshAddedProjectsList()
        }
    }
}
