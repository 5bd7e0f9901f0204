/*
 * Enables a project after its files are checked. S3Utils is given the project name, a success
 * callback and the activity-scoped ProjectsViewModel. The callback enables the project, refreshes
 * the fragment's added list and, if asked, switches to the map.
 */
package com.nordara.onstation.ui.home

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.Project
import com.nordara.onstation.network.S3Utils
import kotlinx.coroutines.launch

internal fun enableProjectBlock(
    project: Project,
    activity: FragmentActivity,
    fragment: ProjectsFragment,
    code: Int,
    navToMap: Boolean
) {
    val projectName = project.fullName
    // Both steps run in one uiScope coroutine, so the refresh always follows enableProject.
    val onSuccess: () -> Unit = {
        fragment.uiScope.launch {
            fragment.projectsViewModel.enableProject(code)
            fragment.refreshAddedProjectsList()
            if (navToMap) {
                // Swapping in the map graph opens its start destination, the map; bottom menu item
                // 2 is marked checked to match.
                fragment.activityNavController?.setGraph(R.navigation.map_navigation)
                activity?.let {
                    (it as MainActivity).findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(2).isChecked = true
                }
            }
        }

    }
    S3Utils.checkForUpdatesToProjectFiles(
        projectName,
        onSuccess,
        ViewModelProvider(activity).get(ProjectsViewModel::class.java)
    )
}
