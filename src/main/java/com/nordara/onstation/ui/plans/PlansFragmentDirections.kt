/*
 * Builds the navigation action from the plans screen to the PDF viewer; it carries no arguments,
 * only the action's resource id.
 */
package com.nordara.onstation.ui.plans

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.nordara.onstation.R

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class PlansFragmentDirections private constructor() {

    companion object {
        fun actionPlansToPdfViewer(): NavDirections =
                ActionOnlyNavDirections(R.id.action_plans_to_pdf_viewer)
    }
}
