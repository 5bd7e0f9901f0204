/*
 * Starts navigation to the map by looking up the enabled project and doing nothing if there is
 * none. For an enabled project, it asks S3Utils to check that project's files, stored under its
 * full name, for updates. It passes the activity's ProjectsViewModel and a callback. When S3Utils
 * runs that callback, the project is fetched by its code through AWSClient. Success is handed to
 * MainActivity.projectLoadedSuspend and failure to projectFailureSuspend, each launched in the
 * activity's uiScope.
 */
package com.nordara.onstation

import androidx.lifecycle.ViewModelProvider

import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.ui.home.ProjectsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.goToMap(mainActivity: MainActivity, activity: MainActivity) {
    val projectRepo = ProjectRepository(ProjectDao())
    val enabledProject = projectRepo.getEnabledProject()

    enabledProject?.run {
        val projectFolder = fullName
        // Only builds the fetch here and does not run it; S3Utils decides when to call it after
        // the update check.
        val onProjectLoaded: () -> Unit = {
            AWSClient.getInstance()
                .getProject(code,
                    { loadedProject ->
                        mainActivity.uiScope.launch {
                            mainActivity.projectLoadedSuspend(loadedProject)
                        }
                    },
                    {
                        mainActivity.uiScope.launch {
                            mainActivity.projectFailureSuspend()
                        }
                    })
        }
        // The view model is scoped to the activity, so the same ProjectsViewModel instance is
        // shared with anything else using that activity.
        val viewModel =
            ViewModelProvider(activity).get(ProjectsViewModel::class.java)
        S3Utils.checkForUpdatesToProjectFiles(
            projectFolder,
            onProjectLoaded,
            viewModel
        )
    }
}

/**
 * What the licence check of a loaded project works with: the scope it runs in and the activity
 * that shows the result.
 */
class GoToMapLetLambda(val scope: CoroutineScope, val outer: MainActivity)
