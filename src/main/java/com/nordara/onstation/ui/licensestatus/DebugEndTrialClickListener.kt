/*
 * Click handler that calls TrialLicense.DEBUG_endTrial on every tap of the view.
 */
package com.nordara.onstation.ui.licensestatus

import android.view.View
import com.nordara.onstation.utils.TrialLicense

internal object DebugEndTrialClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        TrialLicense.DEBUG_endTrial()
    }
}
