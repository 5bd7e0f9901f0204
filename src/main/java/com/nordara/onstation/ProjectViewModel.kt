/*
 * Android view model that builds a ProjectRepository over a new ProjectDao on creation and keeps
 * it privately.
 */
package com.nordara.onstation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository

class ProjectViewModel (application: Application) : AndroidViewModel(application) {
    private val repository: ProjectRepository
    init {
        val projectDao = ProjectDao()
        repository = ProjectRepository(projectDao)
    }
}
