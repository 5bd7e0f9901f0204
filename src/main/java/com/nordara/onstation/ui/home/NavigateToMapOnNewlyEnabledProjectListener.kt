/*
 * Handles the tap that opens the map after a project is enabled. It resets map and message state
 * shared through companion fields, closes the dialog and schedules navigation. It then sends two
 * Amplify analytics events built from the user and project stored in TinyDB and the organization
 * in shared preferences. Each event is logged before and after it is recorded.
 */
package com.nordara.onstation.ui.home

import android.os.Handler
import android.view.View
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.ui.map.MessagesFragment
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

/**
 * Clears cached flags and messages, dismisses the dialog, posts a delayed
 * [NavigateToMapRunnable] and records the project analytics events.
 */
class NavigateToMapOnNewlyEnabledProjectListener(val fragment: ProjectsFragment) :
        View.OnClickListener {

    override fun onClick(view: View) {
        MapFragment.newFlags?.clear()
        MessagesFragment.messageModel?.clear()
        fragment.dismissDialog()
        // Handler() binds to the calling thread's Looper, so navigation runs there about 1000 ms
        // later, after the analytics code below has finished.
        Handler().postDelayed(NavigateToMapRunnable(this), 1000)

        val userEmail = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))
        val projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))

        val organizationName = SharedPrefUtils.getStringData(fragment.activity, "organizationName")

        // A null or blank organization skips both events, but the navigation already posted still
        // happens.
        if (organizationName != null && organizationName.isNotBlank()) {

            val projectAddedEvent = AnalyticsEvent.builder()
                    .name("Projects Added")
                    .addProperty("Project Name", projectName!!)
                    .addProperty("Company", organizationName.toString())
                    .addProperty("User Email", userEmail)
                    .build()
            log(LogProjectsAddedEvent(projectAddedEvent))
            Amplify.Analytics.recordEvent(projectAddedEvent)
            log(LogProjectsAddedEventRecorded(projectAddedEvent))

            // The same three properties are sent under a second event name, so each click counts
            // one project added and one session.
            val projectSessionEvent = AnalyticsEvent.builder()
                    .name("Project Sessions")
                    .addProperty("Project Name", projectName)
                    .addProperty("Company", organizationName.toString())
                    .addProperty("User Email", userEmail)
                    .build()
            log(LogProjectSessionsEvent(projectSessionEvent))
            Amplify.Analytics.recordEvent(projectSessionEvent)
            log(LogProjectSessionsEventRecorded(projectSessionEvent))
        }

    }
}
