/*
 * Downloads a project's files from S3 behind a non-cancelable dialog, then sets up the project
 * once three transfers have completed. The dialog is built first, and the S3 request runs in an
 * async block on the fragment's network dispatcher. The shared listener re-posts state callbacks
 * to the main thread, where a local counter decides when setup runs: building the project arrays,
 * enabling the project, refreshing the list, offering navigation and syncing the user's project
 * row.
 */
package com.nordara.onstation.ui.home

import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.log
import com.nordara.onstation.network.S3Utils
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.async

/**
 * Suspends until the S3 request call returns, and rethrows any exception that call threw; the
 * dialog and counter are locals captured by the listener.
 */
internal suspend fun CoroutineScope.downloadProjectFiles(fragment: ProjectsFragment, project: Project) {
    var downloadDialog: AlertDialog? = null
    // When the fragment has no activity, no dialog is created, and every later downloadDialog?.
    // call does nothing.
    fragment.activity?.let {
        val inflaterLayout = fragment.layoutInflater.inflate(R.layout.onstation_simple_dialog, null)
        val title: TextView = inflaterLayout.findViewById(R.id.onstation_simple_dialog_title)
        title.text = "Downloading..."

        // Not cancelable, so the user cannot dismiss it; only completion of all files or an error
        // hides it.
        downloadDialog = AlertDialog.Builder(it)
            .setCancelable(false)
            .setView(inflaterLayout).create()
        downloadDialog?.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(App.ctx, R.color.black_with_transparency))
        )
        downloadDialog?.show()
        (it as MainActivity).setDialog50PercentWidth(downloadDialog)
    }

    // Only read and written after the looper check below, so every increment happens on the main
    // thread and the callbacks do not race on it.
    var numberOfFiles = 0

    val waitForIt = async(fragment.networkDispatcher) {
        S3Utils.getFilesForProject(project.fullName, object : TransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                log { "Project file $id progress: $bytesCurrent / $bytesTotal" }
            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                // Setting the listener reports the transfer's state at once, on this network
                // thread; the dialog and the project setup run on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // Re-enters this same method on the main looper with the same id and state, so
                    // the counting and UI work below run there.
                    Handler(Looper.getMainLooper()).post { onStateChanged(id, state) }
                    return
                }
                if (state == TransferState.COMPLETED) {
                    // Setup runs once, when exactly three transfers have completed; later
                    // completions do not repeat it. The dialog stays until then.
                    numberOfFiles++
                    if (numberOfFiles == 3) {
                        downloadDialog?.hide()
                        log { "All project files downloaded" }
                        fragment.projectsViewModel.makeArraysForProject(project.fullName)
                        fragment.enableProject(project.code, false)
                        fragment.refreshAddedProjectsList()
                        fragment.askToNavigateToMapOnNewlyEnabledProject(project.fullName)
                        // Reads the logged-in user's stored JSON and turns it into
                        // CognitoUserDetails, whose attributes are passed to the sync task.
                        val tinyDB = TinyDB(App.ctx)
                        val type = object : TypeToken<CognitoUserDetails>() {}.type
                        val json = Gson()
                                .fromJson<Any>(
                                    tinyDB.getString(stringRes(R.string.logged_in_user_details)),
                                    type
                                ) as CognitoUserDetails
                        // get the attributes
                        val attributes = json.attributes.attributes
                        // The user's project row is synced on the IO dispatcher's executor, not on
                        // the transfer callback thread.
                        Dispatchers.IO.asExecutor().execute(UserProjectSyncTask(project, attributes))
                    }
                }
            }

            // Any single failed transfer hides the dialog, logs the error and shows a toast; the
            // counter is left as it was.
            override fun onError(id: Int, ex: Exception?) {
                downloadDialog?.hide()
                e { Exception(ex) }
                log { "Project file $id download error: ${ex?.message}" }
                toastError("Project Download Error - Try again or contact your project manager")
            }
        })
    }

    // Rethrows anything thrown inside the async block, such as a failure to start the request, to
    // the caller.
    waitForIt.await()
}
