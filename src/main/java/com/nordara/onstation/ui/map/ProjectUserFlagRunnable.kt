/*
 * Finds a user profile with a scan and, if it has a device token, records that user on the
 * fragment's current flag and notifies their device. The scan runs on whatever thread calls run().
 * The save and the notification are each handed to the fragment's network dispatcher and are not
 * awaited. The notification also needs a non-empty token and an enabled project.
 */
package com.nordara.onstation.ui.map

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.id
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.asExecutor

internal class ProjectUserFlagRunnable(
    private val userProjectExpression: DynamoDBScanExpression,
    private val adapter: ContactsFragment.ProjectContactsAdapter,
    private val time: Long
) : Runnable {
    override fun run() {
        // A null mapper or an empty result ends the run with no effect.
        AWSClient.instance.mapper?.scan(UserProfileAWS::class.java, userProjectExpression)
            ?.let { userProjects ->
                if (userProjects.isNotEmpty()) {
                    // Only the first matching profile is used; any further matches are ignored.
                    val user = userProjects[0]
                    user.let {

                        // A null token skips both the save and the notification.
                        user.deviceToken?.let { deviceToken ->

                            adapter.fragment.networkDispatcher.asExecutor().execute {
                                AWSClient.instance.saveFlagUser(
                                    FlagUserAWS(
                                        time.toString(),
                                        user.email!!,
                                        adapter.fragment.kFlag!!.createdDate,
                                        time,
                                        false.compareTo(false).toString(),
                                        1.compareTo(0).toString(), 0, deviceToken
                                    )
                                )

                            }

                            // An empty token still gets the flag-user save above but no
                            // notification.
                            if (deviceToken.isNotEmpty()) {
                                ProjectRepository(ProjectDao()).getEnabledProject()?.let { project ->

                                    val notificationTitle = "You have a new flag on ${
                                        project
                                            .fullName
                                    }"

                                    // Read here before dispatch, so the !! throws on this thread
                                    // if the flag or its title is null.
                                    val title = adapter.fragment.kFlag!!.title!!

                                    adapter.fragment.networkDispatcher.asExecutor().execute {

                                        AWSClient.instance.sendUserNotification(
                                            deviceToken.trim(),
                                            notificationTitle,
                                            title,
                                            adapter.fragment.kFlag!!.id(),
                                            adapter.fragment.kFlag!!.title!!,
                                            adapter.fragment.kFlag!!.location!!
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}
