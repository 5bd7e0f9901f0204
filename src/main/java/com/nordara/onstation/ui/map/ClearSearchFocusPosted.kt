/*
 * Runnable, posted without delay by ContactsSearchListener, that clears focus from the fragment's
 * contacts SearchView.
 */
package com.nordara.onstation.ui.map

import android.widget.SearchView

import com.nordara.onstation.R

class ClearSearchFocusPosted(private val listener: ContactsSearchListener) :
    Runnable {
    override fun run() {
        (listener.fragment.view!!
            .findViewById(R.id.project_contacts_search) as SearchView).clearFocus()
    }
}
