/*
 * Handles broadcasts from the code dialog that carry a code string and an integer type, and routes
 * each code to its lookup. Subscription codes start a coroutine on the fragment's UI scope.
 * Project codes are first checked against the fragment's view model, and only a usable one is
 * handed as a task to the network dispatcher. Otherwise the dialog's views are reset and a toast
 * explains why the code was refused.
 */
package com.nordara.onstation.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.nordara.onstation.MainActivity
import com.nordara.onstation.toastError
import com.nordara.onstation.toastSuccess
import com.nordara.onstation.views.CodeDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch

/**
 * Holds the fragment because every step goes through it: its scope, dispatcher, view model,
 * activity and dialog.
 */
internal class CodeReceiver(val fragment: ProjectsFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val projectCode = intent?.getStringExtra("code")
        // A missing "type" extra gives -1, which matches no branch and makes onReceive throw.
        val type = intent?.getIntExtra("type", -1)
        // A null intent or a missing "code" extra is dropped without any feedback to the user.
        if (projectCode != null && type != null) {
            when (type) {
                CodeDialog.SUBSCRIPTION -> {
                    fragment.uiScope.launch(block = onReceiveLaunchBlock(
                        projectCode,
                        this,
                        type
                    ))
                }
                CodeDialog.PROJECT_CODE -> {
                    // A non-numeric code matches no project and gets the invalid message; network
                    // work starts only for known, not yet added projects.
                    val code = projectCode.toIntOrNull()
                    if (code != null && fragment.projectsViewModel.verifyProjectExists(code)
                        && !fragment.projectsViewModel.isProjectAlreadyAdded(code)
                    ) {

                        // The keyboard is hidden before the lookup is queued, while the dialog is
                        // still showing.
                        fragment.activity?.let { MainActivity.hideKeyboard(it) }
                        // asExecutor runs the Runnable on networkDispatcher rather than in
                        // uiScope.
                        fragment.networkDispatcher.asExecutor()
                            .execute(
                                onReceiveRunnable(
                                    projectCode,
                                    this,
                                    type
                                )
                            )
                    } else {
                        // For example, "12" for an added project gets the success toast, while
                        // "12x" (null) or an unknown 12 gets the error toast.
                        if (code != null && fragment.projectsViewModel.isProjectAlreadyAdded(code)) {
                            fragment.projectCodeDialog?.resetViews()
                            toastSuccess("This project is already added.")
                        } else {
                            fragment.projectCodeDialog?.resetViews()
                            toastError("Invalid code - please check and try again")
                        }
                    }
                }
                else -> throw Exception("Received unsupported code from Code Dialog")
            }
        }
    }
}

/**
 * Type 2 (licence code): looks the code up and assigns a seat of that licence to the user.
 */
internal fun onReceiveLaunchBlock(code: String, receiver: CodeReceiver, type: Int): suspend CoroutineScope.() -> Unit = {
    lookupLicense(code, receiver.fragment, type)
}

/**
 * Type 0 (project code): looks the project up in DynamoDB and checks its licence.
 */
internal fun onReceiveRunnable(code: String, receiver: CodeReceiver, type: Int): Runnable =
    CodeLookupTask(code, receiver.fragment, type)
