/*
 * Keeps the shared project list and marks which projects are added and which is current, and
 * stores per-project data in TinyDB. Each mutator follows the same pattern: it loads the full list
 * with getAllProjects, changes flags in place, then writes the whole list back with saveProjects.
 * The current project name stored under R.string.current_project_name is shared state.
 * makeArraysForProject writes it first, and every per-project key written afterwards starts with
 * it. enableFlurrySession reads the name back, so it finds a Flurry code only after the
 * indexVersion CSV for that project has been processed.
 */
package com.nordara.onstation.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.flurry.android.FlurryAgent
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.CSVFile
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.fullTrim
import com.nordara.onstation.gson
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.toastSuccess
import com.nordara.onstation.ui.map.MapFragment.FeatureLayerInfo
import com.snatik.storage.Storage
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.TreeSet
import kotlin.math.roundToInt

class ProjectsViewModel : ViewModel()
{
	private val _text: MutableLiveData<String> = MutableLiveData<String>().apply {
		value = "This is home Fragment"
	}
	val text: LiveData<String> = _text

	private val TAG = "ProjectsViewModel"

	/**
	 * Nothing is cached here, so each lookup below asks the repository for the list again through
	 * getAllProjects.
	 */
	private val repository = ProjectRepository(ProjectDao())

	val storage = Storage(App.ctx)
	val tinyDB = TinyDB(App.ctx)

	var userIsLicensed: Boolean? = null
	var isHideCrossTab = false
	var userLicenseType = ""
	// True while the tour video is downloading
	var downloadingTourVideo = false
	// Cleared once the user has downloaded the tour video
	var isNewUser = false

	/**
	 * Each key is a suffix appended to the current project name, so project "A" stores its
	 * alignment indices under "Aalignment_indices".
	 */
	companion object
	{
		val ALIGNMENT_INDICES = "alignment_indices"
		val ALIGNMENT_INDICES_HASH_MAP = "alignment_indices_hash_map"
		val PROJECT_LIMITS = "project_limits"
		val STATION_LIMITS = "station_limits"
		val FLURRY_CODE = "flurry_code"
	}


	fun getUserDetails(user : String, handler : GetDetailsHandler) {
		AWSClient.instance.getUserDetails(user, handler)
	}

	fun getAllProjects() = repository.getAllProjects()							// repository method

	/**
	 * Scans the whole list without stopping early and returns true if any project has the code.
	 */
	fun verifyProjectExists(code: Int): Boolean
	{
		var exists = false

		getAllProjects().forEach { if (it.code == code) exists = true }

		return exists
	}


	fun getProjectByCode(code: Int): Project? {

		// The return inside the forEach lambda is non-local, so the first project with a matching
		// code is returned.
		getAllProjects().forEach { if (it.code == code) return it }

		return null
	}


	fun isProjectAlreadyAdded(code: Int): Boolean
	{
		var added = false

		// A project counts only when both its code matches and its added flag is set.
		getAllProjects().forEach { if (it.code == code && it.added) added = true }

		return added
	}


	private fun saveProjects(projects: List<Project>) = repository.saveProjects(projects) // repository method


	fun checkIfAnyProjectsAdded() : Boolean
	{
		var atLeastOne = false

		getAllProjects().forEach { if (it.added) atLeastOne = true }

		return atLeastOne
	}


	fun getAddedProjects() : List<Project> = getAllProjects().let {

		val addedProjects = arrayListOf<Project>()

		for (project in it)
		{
			if (project.added)
				addedProjects.add(project)
		}

		addedProjects
	}


	/**
	 * Only the matching project ends up current, and every other project's current flag is
	 * cleared. If no project has the code, nothing is marked current and the list is still saved.
	 */
	fun enableProject(code: Int)
	{
		val projects = getAllProjects()

		projects.forEach {

			it.currentProject = it.code == code

			if (it.code == code)
			{
				it.added = true
				// The name must be written before enableFlurrySession runs, because that method
				// reads it back to build its lookup key.
				tinyDB.putString(stringRes(R.string.current_project_name), it.fullName)
				enableFlurrySession()
			}
		}

		saveProjects(projects)
	}


	/**
	 * Adds the project to "My Projects" without making it current.
	 */
	fun addProject(project: Project)
	{
		val projects = getAllProjects()

		// Current flags are left untouched, unlike in enableProject.
		projects.forEach { if (it.code == project.code) it.added = true }

		saveProjects(projects)
	}


	fun activateProject(project: Project) = enableProject(project.code)


	fun disableAllProjects()
	{
		val projects = getAllProjects()

		projects.forEach { it.currentProject = false }

		saveProjects(projects)
	}


	fun enableFlurrySession()
	{
		val projName = tinyDB.getString(stringRes(R.string.current_project_name))
		// The key matches the one written by the indexVersion branch of makeArraysForProject. A
		// session starts only when a non-empty code is stored.
		val flurryCode = tinyDB.getString("$projName$FLURRY_CODE")

		if (flurryCode.isNotEmpty())
			FlurryAgent.Builder().withLogEnabled(true).build(App.ctx, flurryCode)
	}

	/**
	 * Returns the first project whose current flag is set, or null if there is none.
	 */
	fun getEnabledProject(): Project?
	{
		getAllProjects().forEach {

			if (it.currentProject)
				return it
		}

		return null
	}


	/**
	 * Does the same flagging as enableProject but starts no Flurry session, and it also reorders
	 * the list before saving it.
	 */
	fun addAndEnableProject(code: Int)
	{
		val projects = getAllProjects()

		var projectAtIndexZero: Project? = null

		projects.forEach {

			if (it.code == code)
			{
				it.added = true
				it.currentProject = true
				tinyDB.putString(stringRes(R.string.current_project_name), it.fullName)

				projectAtIndexZero = it
			}
			else
				it.currentProject = false
		}


		// move the enabled project to the front of the list
		projectAtIndexZero?.let {
			// The list is reordered in place, so the saved order has the chosen project first. For
			// example, [A, B, C] with C's code saves as [C, A, B].
			val projectList = projects as ArrayList<Project>
			projectList.remove(it)
			projectList.add(0, it)
		}

		saveProjects(projects)
	}


	fun clearData() = repository.clearProjectData()							// repository method


	/**
	 * The name is stored first because the branches below and makeAlignmentIndexArrays prefix
	 * their keys with it.
	 */
	fun makeArraysForProject(currentProject : String)
	{
		// PROJECT specific data below
		tinyDB.putString(stringRes(R.string.current_project_name), currentProject)

		val path = "${App.ctx.filesDir}/$currentProject/Project Files/"

		val files = repository.getProjectFiles(path)					// repository method
		val gson = Gson()

		// If the repository gives no file list, the method returns without processing any files.
		for (file in files ?: return)
		{
			val inputStream: InputStream = FileInputStream(file)
			val csv = CSVFile(inputStream)
			val csvData = csv.read()

			when
			{
				// Branches are tried in order and the first match wins. A name containing
				// "alignment" is handled here even if it also contains "mapIndex".
				file.nameWithoutExtension.contains("alignment") && !file.nameWithoutExtension.contains("alignmentIndex_v2") ->
				{
					makeAlignmentIndexArrays(csvData)
				}

				file.nameWithoutExtension.contains("mapIndex") ->
				{
					val mapOfZoneFeatureLayers = mutableMapOf<String, FeatureLayerInfo>()

					// Column 0 is a layer URL and column 1 is its name, and rows that share a name
					// are merged. For example, rows (u1, Zone) and (u2, Zone) become one Zone
					// entry with URLs [u1, u2].
					csvData.forEach {

						val urlForLayer = it[0]
						val nameForLayer = it[1]

						if (!mapOfZoneFeatureLayers.containsKey(nameForLayer))
							mapOfZoneFeatureLayers[nameForLayer] = FeatureLayerInfo(nameForLayer, arrayListOf(urlForLayer))
						else
							mapOfZoneFeatureLayers[nameForLayer]?.urls?.let { mapArrayList -> mapArrayList.add(urlForLayer) }
					}

					if (mapOfZoneFeatureLayers.isNotEmpty())
					{
						val zoneFeatureLayers = ArrayList(mapOfZoneFeatureLayers.values.toList())
						val keyForZoneFeatureLayers = "${tinyDB.getString(stringRes(R.string.current_project_name))}key_feature_layers"
						tinyDB.putString(keyForZoneFeatureLayers, gson.toJson(zoneFeatureLayers))
					}
				}

				file.nameWithoutExtension.contains("indexVersion") ->			// store the Flurry code from the Android row
				{
					// Only two-column rows whose trimmed second cell is "Android" are used, and a
					// later match overwrites an earlier one.
					csvData.forEach { if (it.size == 2 && it[1].fullTrim() == "Android")
					{
						val flurryCodeKey = "${tinyDB.getString(stringRes(R.string.current_project_name))}$FLURRY_CODE"
						tinyDB.putString(flurryCodeKey, it[0])
					}}
				}
			}
		}
	}

	/**
	 * Projects are matched by full name. Their flags are saved before the directory check, so the
	 * project is unsubscribed even when no files exist.
	 */
	fun deleteProject(name: String)
	{
		val projects = getAllProjects()							// Get All projects
		projects.forEach { if (it.fullName == name)
		{
			it.added = false			//unsubscribe from project
			it.currentProject = false
		} }
		saveProjects(projects)				// repository method

		val pathActual = "${App.ctx.filesDir}/$name/"

		if (storage.isDirectoryExists(pathActual))
		{
			storage.deleteDirectory(pathActual)
			toastSuccess("Deleted project files for $name")
		}
		else
			toastError("Unable to delete files for $name")
	}

	/* Builds the alignment indices from the CSV rows and stores them, grouped by alignment,
		together with the lat/long limits of the project and the station limits of each alignment
	 */


	fun makeAlignmentIndexArrays(csv: List<List<String>>)
	{
		val project = "${tinyDB.getString(stringRes(R.string.current_project_name))}"

		//wanting to create a list for my lat/long along the alignment with alignment_id and station
		val alignmentIndices =  ArrayList<AlignmentIndex>()

		// The row width chooses how each index is built, and rows of any other width are skipped.
		// A row that throws, for example on a non-numeric station, is logged and dropped.
		csv.forEach {

			try
			{
				when (it.size)
				{
					2 -> alignmentIndices.add(AlignmentIndex().apply {
						latitude = it[0]
						longitude = it[1]
					})

					4 -> alignmentIndices.add(AlignmentIndex().apply {
						latitude = it[0]
						longitude = it[1]
						station = it[2].toDouble()
						stationAlignment = it[3]
					})

					5 -> alignmentIndices.add(AlignmentIndex(it))
				}
			}
			catch (ex: Exception)
			{
				e { ex }
			}
		}

		// The flat list is stored before grouping, so it includes entries whose coordinates fail
		// to parse below.
		tinyDB.putString(project + ALIGNMENT_INDICES, gson.toJson(alignmentIndices))

		// Unique Alignments from list above
		val uniqueAlignments = TreeSet<String>()
		val latitudes = arrayListOf<Double>()
		val longitudes = arrayListOf<Double>()

		// Creates a HashMap of <alignmentName : arrayOfAlignmentIndices>
		val alignmentsGroupedHashMap = LinkedTreeMap<String, ArrayList<AlignmentIndex>>()

		alignmentIndices.forEach {

			uniqueAlignments.add(it.stationAlignment!!)
			try
			{
				// A coordinate that fails to parse is only logged. The entry still goes into its
				// alignment group.
				latitudes.add(it.latitude.fullTrim().toDouble())
				longitudes.add(it.longitude.fullTrim().toDouble())
			}
			catch (ex: Exception)
			{
				log { "EXCEPTION - lat = '${it.latitude}', long = '${it.longitude}'" }
			}

			// set Hash Map
			if (!alignmentsGroupedHashMap.containsKey(it.stationAlignment))
				alignmentsGroupedHashMap[it.stationAlignment!!] = arrayListOf(it)
			else
			{
				// LinkedTreeMap iterates in insertion order, so the groups, and the station limits
				// built from them, follow the order in which each alignment first appears.
				val alignFromHashMap = alignmentsGroupedHashMap[it.stationAlignment] as ArrayList<AlignmentIndex>

				alignFromHashMap.add(it)
			}
		}

		tinyDB.putString(project + ALIGNMENT_INDICES_HASH_MAP, gson.toJson(alignmentsGroupedHashMap))

		// Find a max and min value for lat and lng
		var maxLat = -Double.MAX_VALUE
		var minLat = Double.MAX_VALUE
		var maxLng = -1000.0
		var minLng = Double.MAX_VALUE

		latitudes.forEach { if (it < minLat) minLat = it; if (it > maxLat) maxLat = it }

		longitudes.forEach { if (it < minLng) minLng = it; if (it > maxLng) maxLng = it }

		tinyDB.putString(project + PROJECT_LIMITS, gson.toJson(arrayListOf(minLat, maxLat, minLng, maxLng)))

		// Find a max and min value for Station for each alignment
		val stationLimitsHashMap = LinkedTreeMap<String, ArrayList<Int>>()

		for (alignmentEntry in alignmentsGroupedHashMap)
		{
			val alignName = alignmentEntry.key
			val alignInfos = alignmentEntry.value

			// Stations are compared as doubles but stored rounded. For example, stations 10.4 and
			// 12.6 give [10, 13].
			var minStation = Int.MAX_VALUE
			var maxStation = Int.MIN_VALUE

			alignInfos.forEach {
				if (it.station < minStation) minStation = it.station.roundToInt()
				if (it.station > maxStation) maxStation = it.station.roundToInt()
			}

			stationLimitsHashMap[alignName] = arrayListOf(minStation, maxStation)
		}

		tinyDB.putString(project + STATION_LIMITS, gson.toJson(stationLimitsHashMap))
	}
}
