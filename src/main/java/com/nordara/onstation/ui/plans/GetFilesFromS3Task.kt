/*
 * Loads the bucket's file list on the network dispatcher. After awaiting it, the task bumps the
 * fragment's depth twice and makes sure the current project and Project Library filters exist. It
 * then sorts the split file list and gives the files recycler a fresh adapter.
 */
package com.nordara.onstation.ui.plans

import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.stringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class GetFilesFromS3Task(private val fragment: PlansFragment) {
    suspend fun run(scope: CoroutineScope) {
        val deferred = scope.async(fragment.networkDispatcher) {
            fragment.getFilesInBucket()
        }
        deferred.await()
        fragment.incrementDepth()
        fragment.incrementDepth()
        val projectFilter = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
        // Filters are added only when absent, so repeated runs leave no duplicates.
        if (!fragment.filters.contains(projectFilter))
            fragment.filters.add(projectFilter)
        if (!fragment.filters.contains("Project Library"))
            fragment.filters.add("Project Library")
        fragment.splitFileList?.sortWith(PlansFragment.FileComparator())
        val recyclerView = fragment.view?.findViewById<RecyclerView>(R.id.files_recycler_view)
        recyclerView?.adapter = fragment.FilesRecyclerAdapter(fragment.getListItemsToShow())
    }
}
