package com.nordara.onstation.ui.plans

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.inflate

import es.dmoral.toasty.Toasty

import java.util.ArrayList

/**
 * Each inner list holds one row's path segments. The list is held by reference, so later changes
 * need a notify call to show.
 */
class FilesRecyclerAdapter (private val filesList:ArrayList<ArrayList<String>>) : RecyclerView.Adapter<FilesRecyclerAdapter.FileHolder>() {


    //////////////////////// Adapter Override Methods thru File Viewholder Class ///////////////////////////// Start:

    /////////////////////// Called when RecyclerView needs a new FileHolder of the given type to represent an object
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val inflatedView = parent.inflate( R.layout.recyclerview_item_row, false)
        return FileHolder(inflatedView)
    }

    /////////////////////// Returns count of total number of items in the files list
    override fun getItemCount() = filesList.size

    /////////////////////// Called by RecyclerView to display the data at the specified position
    override fun onBindViewHolder(holder: FileHolder, position: Int) {

        // Every segment gets a trailing slash, the last included: ["a","b"] shows "a/b/"; an empty
        // inner list shows "".
        val final = this.filesList[position].joinToString(separator = "") { "$it/" }
        holder.bindText(final)
    }

    class FileHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            // The holder itself handles clicks, so the whole row is the tap target.
            v.setOnClickListener(this)
        }

        fun bindText(name: String) {

            // Looked up again on every bind; the view is not cached.
            val file: TextView = view.findViewById(R.id.recycler_item_text)
            file.text = name

        }

        override fun onClick(v: View) {
            Toasty.normal (App.ctx, "clicky").show()
        }
    }
}
