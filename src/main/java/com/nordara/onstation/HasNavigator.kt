/*
 * Code that holds the activity through this interface can ask it to rebuild its Projects menu
 * entries.
 */
package com.nordara.onstation

/**
 * An activity with the bottom navigation that can rebuild the Projects tab.
 */
interface HasNavigator {
    fun setProjectsMenuItems()
}
