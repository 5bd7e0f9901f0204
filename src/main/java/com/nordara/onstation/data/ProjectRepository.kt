package com.nordara.onstation.data

import java.io.File

class ProjectRepository(
    private val projectDao: ProjectDao
) {
    /**
     * Get current enabled project
     */
    fun getEnabledProject(): Project? {
        // Each lookup rereads through the DAO, which may merge and save the parsed CSV.
        return getAllProjects().firstOrNull { it.currentProject }
    }

    /**
     * Get project by ID
     */
    fun getProjectById(id: Int): Project? {
        // Returns the first match, or null when no project has this code.
        return getAllProjects().firstOrNull { it.code == id }
    }

    /**
     * Get all projects
     */
    fun getAllProjects(): List<Project> {
        return projectDao.getAllProjects()
    }

    /**
     * Save list of projects
     */
    fun saveProjects(list: List<Project>) {
        projectDao.saveProjects(list)
    }

    /**
     * Clear current project data
     */
    fun clearProjectData() {
        projectDao.clearProjectData()
    }

    /**
     * Get all local project files
     */
    fun getProjectFiles(directory: String): List<File>? {
        return projectDao.getProjectFiles(directory)
    }
}
