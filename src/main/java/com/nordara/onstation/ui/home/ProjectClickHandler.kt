/*
 * Runs when a project row is chosen. For licensed projects it first fetches the logged-in user's
 * profile from AWS: licensed users get the enable-project confirmation dialog and others get an
 * access-denied toast. Unlicensed projects clear the shared map and message caches and are enabled
 * directly.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.data.dynamodb.ProjectAWS
import com.nordara.onstation.isUserLicensed
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.ui.map.MessagesFragment

import kotlinx.coroutines.launch

/**
 * projectCode is cast to Int wherever it is used. Any other type throws ClassCastException.
 */
class ProjectClickHandler(private val projectCode: Any ,
                          private val adapter: ProjectsFragment.MyProjectsAdapter
                          ):
    Function1<ProjectAWS, Unit>
{
    override fun invoke(project: ProjectAWS) {

        //if licensed, we need to ask the user if they are licensed
        if(project.isLicensedProject()){
            // Both the success and failure callbacks run their dialog or toast inside the
            // fragment's uiScope instead of acting directly in the callback.
            AWSClient.instance.getLoggedInUserProfileAWS({ user ->

                if(user.isUserLicensed()){

                    adapter.fragment.uiScope.launch {
                        adapter.showConfirmEnableProjectDialog(projectCode as Int)
                    }
                }else{
                    adapter.fragment.uiScope.launch {
                        toastError("Access Denied - This is a licensed project. A user license is required to access it.")
                    }
                }

            }, {
                adapter.fragment.uiScope.launch {
                    toastError("Unable to check user license status")
                }
            })
        }else{

            // Cleared before enabling so the new project starts without the previous flags and
            // messages; the safe calls skip caches that are null.
            MapFragment.newFlags?.clear()
            MessagesFragment.messageModel?.clear()
            adapter.fragment.enableProject(projectCode as Int, true)


        }



    }

}
