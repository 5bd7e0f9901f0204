/*
 * The map writes its flag list as JSON to TinyDB under MapFragment.FLAGS. This screen parses that
 * list, sorts it by category and shows one row per flag. The chosen flag is handed on through the
 * MapViewModel scoped to the activity, so it is still there after this fragment pops off the back
 * stack.
 */
package com.nordara.onstation.ui.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.inflate

/**
 * The "Select Flag" screen of the map's add-flag mode: the flag items of the categories the map
 * stored in TinyDB "flags". A tap sets MapViewModel.selectedFlagItem and goes back to the map.
 */
class AddFlagFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_add_flag, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TypeToken keeps the List<FlagModel> element type that erasure would otherwise lose, so
        // Gson builds FlagModel objects.
        val listType = object : TypeToken<List<FlagModel>>() {}.type
        // A missing key reads as "", which Gson parses to null, and the elvis then gives an empty
        // list.
        val flags: List<FlagModel> = Gson().fromJson(TinyDB(App.ctx).getString(MapFragment.FLAGS), listType) ?: listOf()
        view.findViewById<RecyclerView>(R.id.add_flag_recyclerview).apply {
            layoutManager = LinearLayoutManager(context)
            // sortedBy is stable, so flags in the same category keep their stored order.
            adapter = FlagItemAdapter(flags.sortedBy { it.categoryName })
        }
    }

    /**
     * Declared inner so rows can reach the fragment's requireActivity and findNavController.
     */
    inner class FlagItemAdapter(val list: List<FlagModel>) : RecyclerView.Adapter<FlagItemAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(parent.inflate(R.layout.recyclerview_flag_category_with_outline))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val flag = list[position]
            // Example: a flag with categoryName "A" and flagName "B" shows as "A: B".
            holder.itemView.findViewById<TextView>(R.id.category_name).text = "${flag.categoryName}: ${flag.flagName}"
            holder.itemView.setOnClickListener {
                ViewModelProvider(requireActivity()).get(MapViewModel::class.java).selectedFlagItem = flag
                findNavController().popBackStack()
            }
        }
    }
}
