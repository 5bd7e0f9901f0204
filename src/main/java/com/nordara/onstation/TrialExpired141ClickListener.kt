/*
 * Handles a tap on the other trial-expired prompt. It follows the same flow as the 140 listener,
 * with one extra step: after ending the trial and closing the latest dialog, it broadcasts a local
 * "show_upgrade_dialog" intent. Receivers registered for that action inside the app can react to
 * it, for example by showing the upgrade dialog. It then reads user, project and organization from
 * preferences. Only with a non-blank organization does it build, log and record the "Trial
 * Expired" event.
 */
package com.nordara.onstation

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.utils.TrialLicense
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

class TrialExpired141ClickListener(private val textView: TextView, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(targetView: View) {
        TrialLicense.endTrial()
        activity.dismissMostRecentDialog()
        // The broadcast is sent before the organization check, so it fires even when no analytics
        // event follows.
        val showUpgradeIntent = Intent("show_upgrade_dialog")
        LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(showUpgradeIntent)

        val loggedInUser = TinyDB(App.ctx).getString(activity.getString(R.string.logged_in_user))
        val currentProjectName =
            TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
        val organizationName =
            SharedPrefUtils.getStringData(textView.context, "organizationName")


        // Without an organization name the analytics steps are skipped entirely.
        if (!organizationName.isNullOrBlank()) {

            val signIn: AnalyticsEvent =
                AnalyticsEvent.builder()
                    .name("Trial Expired")
                    .addProperty("Project Name", currentProjectName)
                    .addProperty("Company", organizationName)
                    .addProperty("User Email", loggedInUser)
                    .build()

            // Passed as a lambda, so the message text is produced only if log invokes it.
            log(TrialExpired141Log(signIn))

            Amplify.Analytics.recordEvent(signIn)
            log(TrialExpired141Record(signIn)) //Final Action
        }
    }
}
