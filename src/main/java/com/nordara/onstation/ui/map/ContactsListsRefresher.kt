/*
 * Runnable that fills the fragment's two contact lists. It caches project users, then gives each
 * RecyclerView a layout manager and an adapter built from a copy of the fragment's collections. It
 * dismisses the loading dialog and clears the shared loading flag, and since it touches views it
 * has to run on the main thread.
 */
package com.nordara.onstation.ui.map

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.R

internal class ContactsListsRefresher(var fragment: ContactsFragment) : Runnable {
    override fun run() {
        fragment.addProjectUsersToCache()

        fragment.requireView().findViewById<RecyclerView>(R.id.in_chat_recyclerview)?.layoutManager =
            LinearLayoutManager(fragment.context)
        fragment.requireView().findViewById<RecyclerView>(R.id.in_chat_recyclerview)?.adapter =
            fragment.FlagUserAdapter(fragment.flagUsers.toList())
        fragment.requireView().findViewById<RecyclerView>(R.id.project_contacts_recyclerview)?.layoutManager =
            LinearLayoutManager(fragment.context)
        fragment.simpleContactsLoadingDialog?.dismiss()
        fragment.requireView().findViewById<RecyclerView>(R.id.project_contacts_recyclerview)?.adapter =
            fragment.ProjectContactsAdapter(fragment.projectContacts.toList())

        ContactsFragment.isLoading = false
    }
}
