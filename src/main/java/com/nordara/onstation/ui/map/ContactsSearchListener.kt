/*
 * Handles typing in the fragment's contacts SearchView. Each non-null query is stored on the
 * fragment, and the list adapter then refilters. An empty or null query also clears the field's
 * focus twice: once on the next UI pass and again after 100 ms.
 */
package com.nordara.onstation.ui.map

import android.widget.SearchView

import androidx.recyclerview.widget.RecyclerView

import com.nordara.onstation.R

class ContactsSearchListener(val fragment: ContactsFragment) :
    SearchView.OnQueryTextListener {

    /**
     * True marks submit as handled, so filtering happens only on text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText == null || newText.isEmpty()) {
            (fragment.view!!
                .findViewById(R.id.project_contacts_search) as SearchView).postDelayed(
                ClearSearchFocusDelayed(this), 100
            )
            (fragment.view!!
                .findViewById(R.id.project_contacts_search) as SearchView).post(
                ClearSearchFocusPosted(this)
            )
        }
        if (newText != null) {
            fragment.kProjectContactsQuery = newText
            val rv = fragment.view!!
                .findViewById<RecyclerView>(R.id.project_contacts_recyclerview)
            // Filtering is skipped while the list or its adapter is not set up.
            if (rv != null) {
                if (rv.adapter != null) {
                    (rv.adapter as ContactsFragment.ProjectContactsAdapter).filter()
                }
            }
        }
        // False lets the SearchView still do its default handling of the change.
        return false
    }

}
