/*
 * bind finds the bottom navigation by R.id.nav_view, so root must be a layout that holds that id.
 */
package com.nordara.onstation.databinding

import android.view.View

import com.google.android.material.bottomnavigation.BottomNavigationView

import com.nordara.onstation.R

/**
 * View binding for layout activity_main (written by hand: this build has no binding generator).
 */
class ActivityMainBinding private constructor(val root: View, val navView: BottomNavigationView) {

    companion object {
        fun bind(root: View): ActivityMainBinding =
            ActivityMainBinding(root, root.findViewById(R.id.nav_view))
    }
}
