/*
 * One shared instance serves every button it is set on. The tapped view is ignored, and
 * TrialLicense.DEBUG_resetTrial does the work.
 */
package com.nordara.onstation.ui.licensestatus

import android.view.View
import com.nordara.onstation.utils.TrialLicense

/**
 * Test button: starts the local trial over.
 */
internal object ResetTrialClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        TrialLicense.DEBUG_resetTrial()
    }
}
