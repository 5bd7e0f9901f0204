/*
 * Handles a tap on the already-selected bottom-navigation item with an empty body, so a repeat tap
 * does nothing here.
 */
package com.nordara.onstation

import android.view.MenuItem

import com.google.android.material.bottomnavigation.BottomNavigationView

internal object BottomNavReselectedListener : BottomNavigationView.OnNavigationItemReselectedListener{
    override fun onNavigationItemReselected(item: MenuItem) {}
}
