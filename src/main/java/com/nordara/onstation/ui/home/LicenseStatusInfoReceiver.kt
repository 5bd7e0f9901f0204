/*
 * Receives a broadcast and, whatever the intent holds, launches navigation to the license info
 * screen on the fragment's UI scope.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.R
import kotlinx.coroutines.launch

class LicenseStatusInfoReceiver(private val fragment: ProjectsFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        fragment.uiScope.launch {
            fragment.findNavController().navigate(R.id.fragment_onstation_license_info)
        }
    }
}
