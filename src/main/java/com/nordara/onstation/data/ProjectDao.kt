/*
 * Keeps the project list for the signed-in user in TinyDB and adds to it any new projects parsed
 * from projectIndex.csv in the app's files directory. getAllProjects is the read path behind
 * getCurrentProject, checkIfAnyProjectsAdded and disableAllProjects, and it can write the merged
 * list back through saveProjects. Flags are stored separately as Gson JSON under a key built from
 * the current project name.
 */
package com.nordara.onstation.data

import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.getProjectList
import com.nordara.onstation.putProjectList
import com.nordara.onstation.stringRes
import com.nordara.onstation.ui.settings.SettingsFragment
import com.snatik.storage.Storage
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class ProjectDao {

    private var project: Project? = null
    private val storage = Storage(App.ctx)
    private val tinyDb = TinyDB(App.ctx)

    // Flags are stored per current project name
    private val KEY_FLAGS: String
        get() = tinyDb.getString(stringRes(R.string.current_project_name)) + "_KEY_FLAGS"

    companion object {
        /**
         * Prefixed by the user's email, or by an empty string when no user details are stored, so
         * each user has their own stored list.
         */
        const val KEY_PROJECTS_LIST = "key_projects_list"
    }

    /**
     * Get all projects
     */
    fun getAllProjects(): List<Project> {
        val parsedFilePath = App.ctx.filesDir.toString() + "/projectIndex.csv"

        val userDetailsMap = tinyDb.getUserDetailsMap()
        val user = if (userDetailsMap.isNotEmpty()) "${userDetailsMap[SettingsFragment.KEY_EMAIL]}" else ""
        val oldProjects = tinyDb.getProjectList(user + KEY_PROJECTS_LIST) as ArrayList<Project>

        val projectsListWithInitialisedCurrentProject = arrayListOf<Project>()

        if (storage.isFileExist(parsedFilePath)) {

            val filePath = File(parsedFilePath)
            val inputStream: InputStream = FileInputStream(filePath)
            val csvFile = CSVFile(inputStream)
            val rows = csvFile.read()

            val newProjects = arrayListOf<Project>()
            rows.forEach {
                newProjects.add(Project(it))
            }
            // This relies on Project equality. CSV rows already in the stored list are dropped, so
            // the stored entries keep their state, such as currentProject.
            newProjects.removeAll(oldProjects)

            projectsListWithInitialisedCurrentProject.addAll(oldProjects)

            // The list is saved only when the CSV adds something. For example, stored [A,B] and
            // CSV [B,C] returns and saves [A,B,C]. Stored [A,B] and CSV [A] returns [A,B] and
            // saves nothing.
            if (newProjects.isNotEmpty()) {
                //merge parsed projects
                val mergedProjects = arrayListOf<Project>().apply {
                    addAll(projectsListWithInitialisedCurrentProject)
                    addAll(newProjects)
                }

                saveProjects(mergedProjects)
                return mergedProjects
            }
        } else {
            projectsListWithInitialisedCurrentProject.addAll(oldProjects)
        }

        return projectsListWithInitialisedCurrentProject
    }

    /**
     * Get current project
     */
    fun getCurrentProject(): Project? {
        // Goes through getAllProjects, so this read may also save a CSV merge.
        return getAllProjects().firstOrNull { it.currentProject }
    }

    /**
     * Save list of projects
     */
    fun saveProjects(list: List<Project>) {
        val userDetailsMap = tinyDb.getUserDetailsMap()
        val user = if (userDetailsMap.isNotEmpty()) "${userDetailsMap[SettingsFragment.KEY_EMAIL]}" else ""
        tinyDb.putProjectList(user + KEY_PROJECTS_LIST, list)
    }

    /**
     * Check if any projects have already been added
     */
    fun checkIfAnyProjectsAdded(): Boolean {
        // Stops at the first added project and gives false for an empty list.
        getAllProjects().forEach { if (it.added) return true }
        return false
    }

    /**
     * Disable all projects
     */
    fun disableAllProjects() {
        val projects = getAllProjects()
        // Changes the returned Project objects in place, so the change lasts only because
        // saveProjects follows.
        projects.forEach { it.currentProject = false }
        saveProjects(projects)
    }

    /**
     * Clear current project data
     */
    fun clearProjectData() {
        // Clears every TinyDB key, including all users' project lists and flags, then deletes the
        // files directory along with projectIndex.csv.
        tinyDb.clear()
        storage.deleteDirectory(App.ctx.filesDir.toString())
    }

    /**
     * Get all local project files
     */
    fun getProjectFiles(directory: String): List<File>? {
        // Gives null when the directory is missing, which is distinct from an empty directory.
        if (storage.isDirectoryExists(directory)) {
            return storage.getFiles(directory)
        }
        return null
    }

    /**
     * Current project save flag to shared preference
     */
    fun saveFlag(flag: FlagModelAWS) {
        // Reads, appends and writes under KEY_FLAGS, which is resolved at call time. Duplicates
        // are not checked.
        val flags = getFlags() as ArrayList<FlagModelAWS>
        flags.add(flag)
        tinyDb.putString(KEY_FLAGS, gson.toJson(flags))
    }

    /**
     * Get all saved flags for current project
     * @return empty list when there are no flags
     */
    fun getFlags(): List<FlagModelAWS> {
        val json = tinyDb.getString(KEY_FLAGS)
        // An empty string means no flags have been saved, so a new empty list is returned.
        return if (json.isNotEmpty()) gson.fromJson<Any>(json, object : TypeToken<List<FlagModelAWS>>() {}.type) as ArrayList<FlagModelAWS> else arrayListOf()
    }

    private val gson = Gson()
}
