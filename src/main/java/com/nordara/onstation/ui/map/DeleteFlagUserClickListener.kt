/*
 * On click, deletes the contact's flag-user record on a new thread, then updates the dialog text
 * and reloads the users for the flag and project. The reload runs even when the mapper is null.
 */
package com.nordara.onstation.ui.map

import android.view.View
import com.nordara.onstation.network.AWSClient
import kotlin.concurrent.thread

class DeleteFlagUserClickListener(
    private val holder: ContactsFragment.FlagUserAdapter.VH,
    private val email: String
) :
    View.OnClickListener {
    override fun onClick(v: View?) {

        thread(start = true) {
            AWSClient.instance.mapper?.delete(
                holder.adapter.fragment.flagUsersMap[email]
            )

            holder.adapter.fragment.setDialogText("Removing contact...")
            holder.adapter.fragment.getAllUsersRelevantToFlagAndProject()
        }
    }
}
