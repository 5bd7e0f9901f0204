/*
 * Handles the tap that confirms a project download and picks one of two paths. On the
 * trial-license path, the code dialog and the current dialog close and a trial prompt appears.
 * Only after the user accepts and AWS assigns the trial license is the user marked licensed and
 * the download started. Otherwise the download starts at once and both dialogs close.
 */
package com.nordara.onstation.ui.home

import android.view.View
import com.nordara.onstation.data.Project
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import kotlinx.coroutines.launch

class DownloadProjectClickListener(
    private val fragment: ProjectsFragment,
    private val usingTrialLicense: Boolean,
    private val project: Project?
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (usingTrialLicense) {
            log(TrialLicenseAskLog)
            fragment.projectCodeDialog?.dismiss()
            fragment.dismissDialog()
            fragment.showTrialLicenseDialog {
                // A null project makes an accepted prompt do nothing, and no license is assigned.
                project?.let {
                    AWSClient.instance.assignTrialLicense({
                        fragment.projectsViewModel!!.userIsLicensed = true
                        fragment.showUpgradeLicenseButtonIfApplicable()
                        fragment.getProjectFiles(project)
                    }, {
                        fragment.uiScope.launch {
                            toastError("Unable to assign trial license")
                        }
                    })
                }
            }
        } else {
            project?.let {
                fragment.getProjectFiles(project)
            }
            fragment.projectCodeDialog?.dismiss()
            fragment.dismissDialog()
        }
    }
}
