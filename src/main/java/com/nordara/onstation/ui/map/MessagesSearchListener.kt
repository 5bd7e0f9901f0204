package com.nordara.onstation.ui.map

import android.widget.SearchView
import com.nordara.onstation.R

class MessagesSearchListener(private val fragment: MessagesFragment) : SearchView.OnQueryTextListener {
    /**
     * Submitting does nothing more, because the list is already filtered on every change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText.isNullOrEmpty()) {
            // An emptied query clears focus twice: on the next pass of the view's queue and again
            // 100 ms later. A screen left by then has no view, and nothing is cleared.
            fragment.requireView().findViewById<SearchView>(R.id.searchView).postDelayed({
                fragment.view?.findViewById<SearchView>(R.id.searchView)?.clearFocus()
            }, 100)
            fragment.requireView().findViewById<SearchView>(R.id.searchView).post {
                fragment.view?.findViewById<SearchView>(R.id.searchView)?.clearFocus()
            }
        }
        fragment.adapter.filter.filter(newText)
        // Returning false leaves the SearchView's default handling in place.
        return false
    }
}
