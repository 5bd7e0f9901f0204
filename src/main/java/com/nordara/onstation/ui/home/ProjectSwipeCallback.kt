/*
 * Handles a swipe on a project row. The row is removed from the adapter first, and then a
 * confirmation dialog is built from the onstation_dialog layout. The Yes listener deletes the
 * project by its full name through the view model, refreshes the list, and then updates the bottom
 * bar and the enable prompt. The No button and a cancel both put the row back at the captured
 * position. The dialog is kept in kMostRecentDialog, so both buttons close it through
 * dismissDialog.
 */
package com.nordara.onstation.ui.home

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.Project

/**
 * Swiping removes the row at once and asks for confirmation. "Yes" deletes the project; "No",
 * back or a tap outside puts the row back where it was.
 */
class ProjectSwipeCallback(private val fragment: ProjectsFragment) : ProjectsFragment.SwipeToDeleteCallback() {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is captured once, and every listener below reuses it, because the row is
        // gone by the time the dialog answers.
        val position = viewHolder.adapterPosition
        // The project is read before removeItem, so the title and the delete call still have it
        // after the row is removed.
        val project: Project? = fragment.kAdapter?.list?.get(position)
        // This is null when the project or its currentProject is null. The checks in the Yes
        // listener test only for non-null, so they run when the flag is true and also when it is
        // false.
        val isEnabledProject = project?.currentProject
        fragment.kAdapter?.removeItem(position)
        // With no activity, the row stays removed and no dialog appears.
        if (fragment.activity != null) {
            val inflater = fragment.layoutInflater
            val dialogView = inflater.inflate(R.layout.onstation_dialog, null)
            val titleTextView = dialogView.findViewById<TextView>(R.id.onstation_dialog_title)
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = "Delete Project - ${project?.fullName ?: ""}"
            dialogView.findViewById<TextView>(R.id.onstation_dialog_message).text = "Are you sure you want to delete this project?"
            dialogView.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.positive_button).text = "Yes"
            val dialogYesBtn = dialogView.findViewById<TextView>(R.id.positive_button)
            dialogYesBtn.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Deletion and refresh happen only when both the project and its fullName are
                    // non-null. The dialog is dismissed either way.
                    project?.let { project ->
                        project.fullName?.let { fullName ->
                            fragment.projectsViewModel.deleteProject(fullName)
                            fragment.refreshAddedProjectsList()
                        }
                    }
                    fragment.dismissDialog()
                    if (isEnabledProject != null) {
                        // An empty added-projects list hides the bottom navigation. If no project
                        // is enabled afterwards, the user is prompted to enable one.
                        if (fragment.projectsViewModel.getAddedProjects().isEmpty()) {
                            fragment.hideBottomNavBar()
                        }
                        if (fragment.projectsViewModel.getEnabledProject() == null) {
                            fragment.tellUserToEnableAProject()
                        }
                    }
                }
            })
            dialogView.findViewById<TextView>(R.id.negative_button).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.negative_button).text = "No"
            val dialogNoBtn = dialogView.findViewById<TextView>(R.id.negative_button)
            dialogNoBtn.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // The row goes back at its old index, and the list scrolls there so the user
                    // sees it again.
                    fragment.kAdapter?.restoreItem(position)
                    val recyclerView: RecyclerView = fragment.requireView().findViewById(R.id.my_projects_recyclerview)
                    recyclerView.scrollToPosition(position)
                    fragment.dismissDialog()
                }
            })
            // Back or a tap outside answers "No": the row goes back.
            val dialog = AlertDialog.Builder(fragment.activity!!)
                .setView(dialogView)
                .setOnCancelListener { fragment.kAdapter?.restoreItem(position) }
                .create()
            // The dialog is stored so that dismissDialog, called from either button, can close it.
            fragment.kMostRecentDialog = dialog
            dialog.window?.setBackgroundDrawable(ColorDrawable(
                ContextCompat.getColor(App.ctx, R.color.black_with_transparency)))
            dialog.show()
            (fragment.activity as MainActivity).setDialog75PercentWidth(dialog)
        }
    }
}
