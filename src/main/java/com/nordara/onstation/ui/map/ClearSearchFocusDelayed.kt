/*
 * Runnable, posted with a 100 ms delay by ContactsSearchListener, that clears focus from the
 * fragment's contacts SearchView.
 */
package com.nordara.onstation.ui.map

import android.widget.SearchView

import com.nordara.onstation.R

class ClearSearchFocusDelayed(private val listener: ContactsSearchListener) :
    Runnable {
    override fun run() {
        (listener.fragment.view!!
            .findViewById(R.id.project_contacts_search) as SearchView).clearFocus()
    }
}
