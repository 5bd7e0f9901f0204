/*
 * Handles a tap on the trial-expired prompt. It ends the trial and closes the latest dialog, then
 * reads the logged-in user, the current project and the organization name from local preferences.
 * Only when the organization name is non-blank does it build a "Trial Expired" analytics event
 * carrying those three values. It then logs the event, records it through Amplify Analytics, and
 * finally logs through the Record wrapper.
 */
package com.nordara.onstation

import android.view.View
import android.widget.TextView
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.utils.TrialLicense
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

class TrialExpired140ClickListener(private val textView: TextView, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(targetView: View) {
        TrialLicense.endTrial()
        activity.dismissMostRecentDialog()

        val loggedInUser = TinyDB(App.ctx).getString(activity.getString(R.string.logged_in_user))
        val currentProjectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
        val organizationName =
            SharedPrefUtils.getStringData(textView.context, "organizationName")

        // A blank or missing organization means no event is built, logged or recorded; the trial
        // is still ended and the dialog closed.
        if (!organizationName.isNullOrBlank()) {

            val signIn: AnalyticsEvent =
                AnalyticsEvent.builder()
                    .name("Trial Expired")
                    .addProperty("Project Name", currentProjectName)
                    .addProperty("Company", organizationName)
                    .addProperty("User Email", loggedInUser)
                    .build()

            // The Log wrapper is passed as a lambda, so its text is built only if log invokes it.
            log(TrialExpired140Log(signIn))

            Amplify.Analytics.recordEvent(signIn)
            log(TrialExpired140Record(signIn)) //Final Action

        }
    }
}
