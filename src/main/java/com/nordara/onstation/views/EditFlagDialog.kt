/*
 * Shows a dialog for editing one flag's status and tags. Every edit goes into kFlagCopy, so save
 * and cancel can compare it with the untouched flag. The dialog swaps between two layouts on
 * itself: the details view built by setupInitialFlagDetailsView and the tag pane built by
 * setupTagSelectionView. Each swap replaces the views, so their listeners are attached again. Tags
 * live in two sets: enabledTags holds the accepted tags, filled from flag.tags in onStart, and
 * enabledTagsCopy is the pane's working copy, written back only by the pane's save. Save and
 * delete go through AWSClient, and the cancel and delete buttons can open a second confirmation
 * dialog, which kMostRecentDialog tracks.
 */
package com.nordara.onstation.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.App.Companion.ctx
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.FlagUtils
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toast
import com.nordara.onstation.ui.map.MessagesFragment
import info.hoang8f.android.segmented.SegmentedGroup

/**
 * Takes the activity that hosts the confirmation dialogs, the flag being edited, and the
 * FlagUserAWS whose flagUserId is removed from MessagesFragment.messageModel on delete.
 */
class EditFlagDialog(val activity: Activity, val flag: FlagModelAWS, val flagUser: FlagUserAWS) : AlertDialog(activity) {

    /**
     * Working copy that gets every status and tag edit while flag itself is left as given. Save
     * and cancel decide whether anything changed by comparing this copy with flag using !=.
     */
    private var kFlagCopy = flag.copy()

    // Adapter type for the tags already attached to the flag
    var ADDED_TAGS = 0
    /**
     * Last confirmation dialog opened by cancel or delete, kept so its Yes and No buttons can
     * close it through dismissMostRecentDialog.
     */
    private var kMostRecentDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupInitialFlagDetailsView()
        // Loads the catalogue of selectable tags from the JSON list saved under "flags". The cast
        // assumes the stored string parses to a list.
        val tinyDB = TinyDB(App.ctx)
        val jsonObjectString = tinyDB.getString("flags")
        val type = object : TypeToken<List<FlagModel?>?>() {}.type
        val flags = Gson().fromJson<Any>(jsonObjectString, type) as List<FlagModel>

        // Groups the catalogue by categoryName, keeping catalogue order inside each category.
        // categories is a set, so a category repeated across entries appears once in the strip, in
        // first-seen order.
        flags.forEach {
            this.categories.add(it.categoryName)
            this.flags.add(it.flagName)
            if(!flagsByCategory.containsKey(it.categoryName)) {
                // The first entry of a category creates its list, and both branches then append
                // the entry, so each FlagModel lands in exactly one list.
                flagsByCategory[it.categoryName] = arrayListOf()
                (flagsByCategory[it.categoryName] as ArrayList<FlagModel>).add(it)
            }else {
                (flagsByCategory[it.categoryName] as ArrayList<FlagModel>).add(it)
            }
        }
    }



    /**
     * androidx marks this @Nullable; the dialog looks up only views of its current layout, so
     * callers use the result as the views themselves, as they would from Java.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T

    private fun setupInitialFlagDetailsView() {
        // Replaces whatever layout was shown, so the listeners below are attached again each time
        // this runs, both on create and on return from the tag pane.
        setContentView(R.layout.edit_flag_dialog)

        // Sets the icon from the original flag's status. A status matching none of the three cases
        // leaves the layout's own icon.
        when (flag.status) {
            FlagModelAWS.CLOSED -> {
                findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_closed));
            }
            FlagModelAWS.OPEN -> {
                findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_open));
            }
            FlagModelAWS.URGENT -> {
                findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_urgent));
            }
        }

        findViewById<SegmentedGroup>(R.id.segmented_control_status).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // checkedId is matched against the ids of the three buttons in the current layout.
                // Each case updates both the icon and kFlagCopy.status, so the icon follows the
                // pending status.
                when (checkedId) {

                    findViewById<RadioButton>(R.id.open).id -> {
                        findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_open));
                        kFlagCopy.status = FlagModelAWS.OPEN
                    }
                    findViewById<RadioButton>(R.id.closed).id -> {
                        findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_closed));
                        kFlagCopy.status = FlagModelAWS.CLOSED
                    }
                    findViewById<RadioButton>(R.id.urgent).id -> {
                        findViewById<ImageView>(R.id.flag_status_icon).setImageDrawable(ActivityCompat.getDrawable(ctx, R.drawable.flag_urgent));
                        kFlagCopy.status = FlagModelAWS.URGENT

                    }

                }
            }

        })

        findViewById<TextView>(R.id.save_changes).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends the copy only when it differs from flag. Neither branch dismisses the
                // dialog.
                if(kFlagCopy != flag){
                    AWSClient.instance.saveFlagChanges(kFlagCopy)
                }else {
                    toast("No changes made.")
                }
            }

        })

        findViewById<TextView>(R.id.cancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // With pending edits this asks before discarding them; with none it closes the
                // dialog at once.
                if(kFlagCopy != flag){
                    val view = layoutInflater.inflate(R.layout.onstation_dialog, null)
                    (view.findViewById<TextView>(R.id.onstation_dialog_title)).setText("Unsaved Changes")
                    (view.findViewById<TextView>(R.id.onstation_dialog_message)).setText("Would you like to discard the changes you have made to this flag?")

                    view.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.positive_button).setText("Yes")
                    // Yes closes the confirmation first and then this dialog, dropping kFlagCopy
                    // with it.
                    view.findViewById<TextView>(R.id.positive_button).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dismissMostRecentDialog()
                            dismiss()
                        }
                    })

                    view.findViewById<TextView>(R.id.negative_button).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.negative_button).setText("No")
                    // No closes only the confirmation and leaves the edits in place.
                    view.findViewById<TextView>(R.id.negative_button).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dismissMostRecentDialog()
                        }

                    })

                    // Not cancelable, so back or a tap outside cannot close it, and one of its two
                    // buttons must be used.
                    var dialog = AlertDialog.Builder(activity).setCancelable(false)
                        .setView(view)
                        .create()

                    // Stored before showing, so the button handlers, which run later, can find it.
                    kMostRecentDialog = dialog
                    dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(ctx, R.color.black_with_transparency)))
                    // MainActivity's width helper is applied after show(). The cast requires the
                    // host activity to be a MainActivity.
                    dialog.show()

                    (activity as MainActivity).setDialog75PercentWidth(dialog)
                }else {
                    dismiss()
                }
            }

        })

        findViewById<TextView>(R.id.delete_flag).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val view = layoutInflater.inflate(R.layout.onstation_dialog, null)
                (view.findViewById<TextView>(R.id.onstation_dialog_title)).setText("Delete Flag")
                (view.findViewById<TextView>(R.id.onstation_dialog_message)).setText("Are you sure you would like to delete this flag?")

                view.findViewById<TextView>(R.id.positive_button).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.positive_button).setText("Yes")
                view.findViewById<TextView>(R.id.positive_button).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        dismissMostRecentDialog()
                        // Removes the entry keyed by flagUser.flagUserId from the shared message
                        // model before the delete request. The !! throws if that model is null.
                        MessagesFragment.messageModel!!.remove(flagUser.flagUserId)
                        // Deletes by the original flag, not kFlagCopy, so unsaved status or tag
                        // edits play no part.
                        AWSClient.instance.deleteFlag(flag)
                        dismiss()
                    }

                })

                view.findViewById<TextView>(R.id.negative_button).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.negative_button).setText("No")
                view.findViewById<TextView>(R.id.negative_button).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        dismissMostRecentDialog()
                    }

                })

                var dialog = AlertDialog.Builder(activity).setCancelable(false)
                    .setView(view)
                    .create()

                kMostRecentDialog = dialog
                dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(ctx, R.color.black_with_transparency)))
                dialog.show()

                (activity as MainActivity).setDialog75PercentWidth(dialog)
            }

        })

        // The status listener is already attached, so checking a button here also runs it and
        // writes the matching status code into kFlagCopy. Because this reads kFlagCopy.status, a
        // status edited before the tag pane was opened is kept when the layout is rebuilt.
        when (FlagUtils.getStatusString(kFlagCopy.status)) {
            "Open" -> {
                findViewById<RadioButton>(R.id.open).setChecked(true)
            }
            "Closed" -> {
                findViewById<RadioButton>(R.id.closed).setChecked(true)
            }
            "Urgent" -> {
                findViewById<RadioButton>(R.id.urgent).setChecked(true)
            }
        }



        // Opens the tag pane in place of this layout. The pane comes back through
        // returnToPreviousView, which rebuilds this view.
        findViewById<TextView>(R.id.search_tags_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupTagSelectionView()
            }

        })
    }

    /**
     * Does nothing when no confirmation has been shown. The reference is kept after dismissing, so
     * later calls target that same dialog again.
     */
    fun dismissMostRecentDialog() {
        kMostRecentDialog?.let {
            it.dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    // Adapter type for the selectable tag categories
    var CATEGORY = 1

    /**
     * Category names in first-seen order, feeding the horizontal category strip.
     */
    private val categories = mutableSetOf<String>()
    /**
     * Every tag name from the catalogue, in catalogue order with duplicates included.
     */
    private val flags = arrayListOf<String>()

    /**
     * Maps a category name to its FlagModel entries. The values are the ArrayLists built in
     * onCreate, which is why onCreate can cast them to append.
     */
    private val flagsByCategory = mutableMapOf<String, List<FlagModel>>()
    /**
     * Category whose tags fill the grid. Empty means none is chosen, and
     * setupTagsListViewAccordingToNewCategory then leaves the grid untouched.
     */
    private var selectedCategory = ""
    private var enabledTags = HashSet<String>()
    /**
     * Working set for the tag pane: reset from enabledTags each time the pane opens, toggled by
     * TagAdapter, and copied back only by the pane's save button.
     */
    private var enabledTagsCopy = HashSet<String>()

    companion object {
        const val TAG = "FlagDialog"
    }

    private fun setupTagSelectionView() {
        MainActivity.hideKeyboard(activity)
        setContentView(
            R.layout.add_tags_pane_flag_dialog
        )
        // Starts the pane from the accepted tags, so toggles from a cancelled visit do not carry
        // over.
        enabledTagsCopy = HashSet()
        enabledTagsCopy.addAll(enabledTags)
        logTags()
        findViewById<RecyclerView>(R.id.category_recyclerview).layoutManager =
            LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
        findViewById<RecyclerView>(R.id.category_recyclerview).adapter = TagCategoriesAdapter(categories.toList(), CATEGORY)
        // Preselects the first category in set order. With an empty catalogue the grid stays empty
        // and selectedCategory keeps its previous value.
        if(categories.isNotEmpty()) {
            selectedCategory = categories.first()
            setupTagsListViewAccordingToNewCategory()
        }
        findViewById<ImageView>(R.id.left_arrow_category).setColorFilter(ContextCompat.getColor(ctx, R.color.onstation_green))
        findViewById<ImageView>(R.id.left_arrow_category).setOnTouchListener(
            RepeatListener(
                150,
                50,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        (findViewById<RecyclerView>(R.id.category_recyclerview)?.layoutManager as LinearLayoutManager?)?.let {
                            // Steps back two positions from the first fully visible category. For
                            // example, 5 scrolls to 3, while 1, 0 or -1 (no fully visible item)
                            // scroll to 0, so the target never goes negative.
                            if(it.findFirstCompletelyVisibleItemPosition() > 1)
                            {
                                findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(it.findFirstCompletelyVisibleItemPosition()-2)
                            }else {
                                findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(0)

                            }
                        }
                    }

                })
        )

        findViewById<ImageView>(R.id.right_arrow_category).setColorFilter(ContextCompat.getColor(ctx, R.color.onstation_green))
        findViewById<ImageView>(R.id.right_arrow_category).setOnTouchListener(
            RepeatListener(
                150,
                50,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        (findViewById<RecyclerView>(R.id.category_recyclerview)?.layoutManager as LinearLayoutManager?)?.let {
                            // Steps forward two positions. With no fully visible item the position
                            // is -1, so the target is 1.
                            findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(it.findFirstCompletelyVisibleItemPosition()+2)
                        }
                    }

                })
        )

        findViewById<TextView>(R.id.add_tags_button).setText("Save Changes")
        findViewById<TextView>(R.id.add_tags_button).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Writes back only when the sets differ. The tags string is the set joined in
                // HashSet iteration order, so picking "b" then "a" may store "a,b". enabledTags is
                // then made equal to the copy so the details view shows the result.
                if(enabledTags != enabledTagsCopy){
                    kFlagCopy.tags = enabledTagsCopy.joinToString(separator = ",")
                    enabledTags.clear()
                    enabledTags.addAll(enabledTagsCopy)
                }
                returnToPreviousView()
            }
        })

        findViewById<TextView>(R.id.add_tag_cancel).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Cancel skips the write-back, and the pending toggles are dropped because
                // enabledTagsCopy is rebuilt the next time the pane opens.
                returnToPreviousView()
            }

        })
        // Fills the pane's added-tags row from the fresh working copy.
        updateAddedTags()
    }

    /**
     * Logs the pending tags string and both sets as pretty-printed JSON, to follow how toggles and
     * saves move between them.
     */
    private fun logTags() {
        val gson = GsonBuilder().setPrettyPrinting().create()
        log{"kFlagTags = " + kFlagCopy.tags}
        log{"Flag enabled tags " + gson.toJson(enabledTags)}
        log{"Flag enabled tags copy " + gson.toJson(enabledTagsCopy)}
    }

    private fun setupTagsListViewAccordingToNewCategory() {
        // Uses a two-column grid. If the category is missing from flagsByCategory, the previous
        // adapter stays.
        if (selectedCategory.isNotEmpty() ) {
            findViewById<RecyclerView>(R.id.available_tags_recyclerview)?.apply { layoutManager = GridLayoutManager(this@EditFlagDialog.context, 2) }

            flagsByCategory[selectedCategory]?.let {
                findViewById<RecyclerView>(R.id.available_tags_recyclerview)?.adapter = TagAdapter(it)
                // The details view's tag row is not in the tag pane, so it may be missing here.
                super.findViewById<RecyclerView>(R.id.edit_tags_recycler_view)?.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun returnToPreviousView() {
        // Rebuilding the details view reattaches its listeners and re-checks the status button
        // from kFlagCopy.status. The tag row is then filled from enabledTags with the same steps
        // as updateTagsRecyclerViewMain.
        setupInitialFlagDetailsView()
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view)?.apply { layoutManager = LinearLayoutManager(this@EditFlagDialog.context).apply {
            orientation= LinearLayoutManager.HORIZONTAL
        } }
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view)?.adapter =
            TagCategoriesAdapter(enabledTags.toList(), ADDED_TAGS)
    }

    /**
     * Parses flag.tags into enabledTags each time the dialog starts: "a,,b" gives {a, b} with the
     * empty piece dropped, and "a" gives {a}. Since enabledTags is a set, running again adds no
     * duplicates. A null tags string leaves the details tag row without an adapter.
     */
    override fun onStart() {
        super.onStart()
        val tags = flag.tags
        if(tags != null){
            if(tags.isNotEmpty()) {
                if(tags.contains(",")) {
                    for (item in tags.split(",")) {
                        if (item.isNotEmpty()) {
                            enabledTags.add(item)
                        }
                    }
                }else {
                    enabledTags.addAll(arrayListOf(tags))
                }
            }
            updateTagsRecyclerViewMain()
        }
    }

    /**
     * Shows enabledTags as a horizontal row in the details view in the ADDED_TAGS style, so its
     * items ignore clicks.
     */
    private fun updateTagsRecyclerViewMain() {
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view)?.apply { layoutManager = LinearLayoutManager(this@EditFlagDialog.context).apply {
            orientation= LinearLayoutManager.HORIZONTAL
        } }
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view)?.adapter =
            TagCategoriesAdapter(enabledTags.toList(), ADDED_TAGS)
    }

    /**
     * Shows enabledTagsCopy in the tag pane. It runs after each toggle with a new adapter, keeping
     * the row in step with the working set, and works only while the pane is the current layout.
     */
    private fun updateAddedTags() {
        findViewById<RecyclerView>(R.id.added_tags_recyclerview).apply { layoutManager = LinearLayoutManager(this@EditFlagDialog.context).apply {
            orientation= LinearLayoutManager.HORIZONTAL
        } }
        findViewById<RecyclerView>(R.id.added_tags_recyclerview).adapter =
            TagCategoriesAdapter(enabledTagsCopy.toList(), ADDED_TAGS)
    }

    /**
     * Serves two lists picked by type. With CATEGORY it is the clickable category strip that marks
     * selectedCategory in green; with ADDED_TAGS it is a plain row of tag names that ignores
     * clicks. type, not viewType, picks the row layout.
     */
    inner class TagCategoriesAdapter(val list: List<String>, val type:Int) :
        RecyclerView.Adapter<TagCategoriesAdapter.VH>(), View.OnClickListener {
        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {
            fun setText(text: String) {
                // Both branches set a colour because holders are reused; without the white case, a
                // recycled row would keep the green of a category no longer selected.
                if(type == CATEGORY) {
                    if (text == selectedCategory) {
                        view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(ctx, R.color.onstation_green))
                    } else {
                        view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(ctx, R.color.white))
                    }
                }else if(type == ADDED_TAGS){
                    view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(ctx, R.color.white))
                }
                view.findViewById<TextView>(R.id.category_name).text = text
            }

            fun setClickListener(listener: View.OnClickListener) {
                view.setOnClickListener(listener)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view: View = if(type == ADDED_TAGS) {
                parent.inflate(R.layout.recyclerview_added_flag_item)
            }else {
                parent.inflate(R.layout.recyclerview_flag_category)
            }

            return VH(view)
        }

        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.setText(list[position])
            // The adapter itself is the listener for every row, and onClick tells rows apart by
            // their visible text.
            holder.setClickListener(this)
        }

        override fun onClick(v: View?) {
            if(type == CATEGORY) {
                // Reads the name from the tapped row, redraws every row so the green moves to it,
                // and reloads the tag grid for that category.
                selectedCategory = v?.findViewById<TextView>(R.id.category_name)?.text.toString()
                notifyDataSetChanged()
                setupTagsListViewAccordingToNewCategory()
            }
        }

    }

    /**
     * Grid of the selected category's tags, drawing each as enabled when its flagName is in
     * enabledTagsCopy.
     */
    inner class TagAdapter(val list: List<FlagModel>) :
        RecyclerView.Adapter<TagAdapter.VH>(), View.OnClickListener {
        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {
            fun setText(text: String) {
                view.findViewById<TextView>(R.id.category_name).text = text
            }

            fun setClickListener(listener: View.OnClickListener) {
                view.setOnClickListener(listener)
            }

            /**
             * Sets both background and text colour on each bind, so reused holders never keep the
             * previous row's look.
             */
            fun setBackground(enable:Boolean) {
                if(enable) {
                    view.findViewById<TextView>(R.id.category_name).background = ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_green_background_enabled
                    )
                    view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(ctx, R.color.black))
                }else {
                    view.findViewById<TextView>(R.id.category_name).background = ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_black_background
                    )
                    view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(ctx, R.color.onstation_green))

                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view: View = parent.inflate(R.layout.recyclerview_flag_category_with_outline)

            return VH(view)
        }

        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.setText(item.flagName)
            holder.setClickListener(this)
            // Membership is checked by flagName, so entries with the same name in different
            // categories show and toggle together.
            holder.setBackground(enabledTagsCopy.contains(item.flagName))
        }

        override fun onClick(v: View?) {
            // Toggles the tapped name in the working set, redraws the grid, logs the sets and
            // refreshes the added-tags row. Nothing reaches kFlagCopy until the pane's save.
            val selectedItem = v?.findViewById<TextView>(R.id.category_name)?.text.toString()
            if(enabledTagsCopy.contains(selectedItem)) {
                enabledTagsCopy.remove(selectedItem)
            }else {
                enabledTagsCopy.add(selectedItem)
            }

            notifyDataSetChanged()
            logTags()
            updateAddedTags()
        }

    }
}
