/*
 * Click handler that asks the adapter's owning fragment to dismiss its open dialog, ignoring the
 * clicked view.
 */
package com.nordara.onstation.ui.home

import android.view.View

class DismissClickListener(
    private val adapter: ProjectsFragment.MyProjectsAdapter,
    private val project: Any?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.fragment.dismissDialog()

    }

}
