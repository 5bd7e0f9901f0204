/*
 * Runs a dialog for adding a map flag by swapping between two layouts: a form for title, status
 * and location, and a pane for picking tags grouped by category. onCreate reads the stored flag
 * catalogue from TinyDB and groups tag names by category. The tag pane's adapters share the
 * dialog's selectedCategory and enabledTags state and redraw from it. setContentView replaces
 * every view, so the typed title and status are copied into fields before the pane opens and
 * written back when the form returns. Submitting builds a FlagModelAWS from that state, the
 * caller-supplied position and the logged-in user's details, and sends it through AWSClient. It
 * then saves a flag-user record once the Firebase messaging token task completes.
 */
package com.nordara.onstation.views

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModel
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.map.MapFragment
import com.nordara.onstation.utils.validation.NonEmptyValidator
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import info.hoang8f.android.segmented.SegmentedGroup
import kotlin.math.abs

/**
 * The location label is written in setupInitialView, which first runs inside onCreate. So
 * setLatitudeAndLongitude and setAlignmentAndStation must be called before show() to appear there;
 * later calls only show once the form layout is rebuilt.
 */
class FlagDialog(
    val activity: Activity
) : AlertDialog(activity) {

    companion object {
        const val TAG = "FlagDialog"

        /**
         * Status codes returned by getFlagStatus, kept in chosenStatus and sent as the flag
         * status; -1 stands for no readable selection.
         */
        const val CLOSED = 0
        const val OPEN = 1
        const val URGENT = 2
    }

    /**
     * Type codes passed to HorizontalListAdapter. ADDED_TAGS picks the added-tag item layout with
     * plain white text; CATEGORY picks the category layout with highlighting and click-to-select.
     */
    var ADDED_TAGS = 0
    var CATEGORY = 1

    /**
     * mutableSetOf keeps insertion order, so category tabs follow the order in which categories
     * first appear in the stored list, and the first one becomes the default selection.
     */
    private val categories = mutableSetOf<String>()
    private val flags = mutableListOf<String>()
    /**
     * Category name to its flags in stored order; it feeds the two-column tag grid.
     */
    private val flagsByCategory = mutableMapOf<String, MutableList<FlagModel>>()
    private var kAwesomeValidation: AwesomeValidation? = null

    /**
     * Empty until the tag pane opens; the category adapter compares each item's text against it to
     * highlight one tab.
     */
    private var selectedCategory = ""
    /**
     * alignmentLabel and station come from setAlignmentAndStation. They drive the four-item
     * location label and are sent as the flag's alignment and station.
     */
    private var alignmentLabel = ""
    /**
     * Written only by createDummyFlag, as the station, alignment and location of the flag it
     * builds.
     */
    var alignment: String? = null
    var location: String? = null
    var stationText: String? = null
    private var station = ""

    /**
     * Set by setLatitudeAndLongitude (createDummyFlag also overwrites them from MapFragment) and
     * sent as "lat,long".
     */
    private var lat = ""
    private var long = ""

    /**
     * Optional; the form's cancel button resets its text when present.
     */
    private var mapFragmentHeaderTitle: TextView? = null

    /**
     * androidx marks this @Nullable; the dialog looks up only views of its current layout, so
     * callers use the result as the views themselves, as they would from Java.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T

    fun setHeaderTitleTextView(textView: TextView){
        mapFragmentHeaderTitle = textView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupInitialView()

        // Expects a JSON array of FlagModel under the key "flags".
        val data = TinyDB(App.ctx).getString("flags")
        val listType = object : TypeToken<List<FlagModel>>() {}.type
        val flags: List<FlagModel> = Gson().fromJson(data, listType)
        // Example: stored flags A/x, B/y, A/z give categories [A, B] and flagsByCategory A→[x, z],
        // B→[y].
        for (flag in flags) {
            // Qualified because the local val flags shadows the field of the same name.
            this@FlagDialog.categories.add(flag.categoryName)
            this@FlagDialog.flags.add(flag.flagName)

            // The first flag of a category creates its list; each later one is appended to it.
            if(!flagsByCategory.containsKey(flag.categoryName)) {
                flagsByCategory[flag.categoryName] = mutableListOf()
                flagsByCategory[flag.categoryName]?.add(flag)
            } else {
                flagsByCategory[flag.categoryName]?.add(flag)
            }
        }

        kAwesomeValidation = AwesomeValidation(ValidationStyle.BASIC)
        kAwesomeValidation?.addValidation(activity, R.id.add_title_edit_text, NonEmptyValidator(), R.string.error_title)
    }

    /**
     * Replaces the whole form with the tag pane, so callers save the form input beforehand;
     * saveCurrentlyEnteredInfo does this in the search_tags handler.
     */
    private fun setupTagSelectionView(){
        MainActivity.hideKeyboard(activity)
        this.setContentView(R.layout.add_tags_pane_flag_dialog)

        findViewById<RecyclerView>(R.id.category_recyclerview).layoutManager = LinearLayoutManager(this.context).apply {
            orientation = RecyclerView.HORIZONTAL
        }
        // The adapter gets a snapshot list of the categories.
        findViewById<RecyclerView>(R.id.category_recyclerview).adapter = HorizontalListAdapter(categories.toList(), CATEGORY)
        // With an empty catalogue no category is selected and the tag grid gets no adapter.
        if(categories.isNotEmpty()) {
            selectedCategory = categories.first()
            setupTagsListViewAccordingToNewCategory()
        }
        findViewById<ImageView>(R.id.left_arrow_category).setColorFilter(ContextCompat.getColor(App.ctx, R.color.onstation_green))
        // Scrolls back two items from the first fully visible one. Example: position 5 goes to 3;
        // positions 1, 0 or NO_POSITION (-1) go to 0.
        findViewById<ImageView>(R.id.left_arrow_category).setOnTouchListener(RepeatListener(150, 50, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val lm = findViewById<RecyclerView>(R.id.category_recyclerview)?.layoutManager  as LinearLayoutManager?
                lm?.let {
                    if (lm!!.findFirstCompletelyVisibleItemPosition() > 1) {
                        findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(lm!!.findFirstCompletelyVisibleItemPosition() - 2)
                    } else {
                        findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(0)
                    }
                }
            }
        }))

        findViewById<ImageView>(R.id.right_arrow_category).setColorFilter(ContextCompat.getColor(App.ctx, R.color.onstation_green))
        // Scrolls two past the first fully visible item; when none is fully visible, -1 + 2
        // targets position 1.
        findViewById<ImageView>(R.id.right_arrow_category).setOnTouchListener(RepeatListener(150, 50, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val lm = findViewById<RecyclerView>(R.id.category_recyclerview)?.layoutManager  as LinearLayoutManager?
                lm?.let {
                    findViewById<RecyclerView>(R.id.category_recyclerview).smoothScrollToPosition(lm!!.findFirstCompletelyVisibleItemPosition() + 2)
                }
            }
        }))

        // Returning with tags requires at least one chosen tag; returnToPreviousView then rebuilds
        // the form with the added-tag strip.
        findViewById<TextView>(R.id.add_tags_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(enabledTags.isNotEmpty()){
                    returnToPreviousView()
                } else {
                    toastError("No tags selected")
                }
            }
        })

        // Returns to the form without clearing enabledTags. The form's edit_tags strip is filled
        // only by returnToPreviousView, so it stays empty on this path.
        findViewById<TextView>(R.id.add_tag_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupInitialView()
                restoreSavedInfoToViews()
            }
        })
        // Shows tags chosen on an earlier visit, since enabledTags survives layout swaps.
        updateAddedTags()
    }

    /**
     * Rebuilds the form from scratch: empty title, default status and fresh listeners. Callers
     * that need earlier input call restoreSavedInfoToViews afterwards.
     */
    private fun setupInitialView() {
        this.setContentView(R.layout.add_flag_dialog)

        // Two-item mode shows raw coordinates only while no alignment or station was set;
        // four-item mode shows alignment and station. Otherwise the layout's own text stays.
        if(MapFragment.isItemSizeTwo && (alignmentLabel == "" && station == "")) {
            findViewById<TextView>(R.id.add_flag_location).text = "Lat  $lat\nLong  $long"

        } else if(MapFragment.isItemSizeFour) {
            findViewById<TextView>(R.id.add_flag_location).text = alignmentLabel + "\n" + "Sta. " + station
        }

        findViewById<EditText>(R.id.add_title_edit_text).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false lets the default IME action handling continue after the keyboard
                // is hidden.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // This cast requires the dialog to be shown from a MainActivity.
                    MainActivity.hideKeyboard(activity as MainActivity)
                    findViewById<EditText>(R.id.add_title_edit_text).clearFocus()
                }
                return false
            }
        })


        // Maps the checked radio button to the matching flag icon beside the control.
        findViewById<SegmentedGroup>(R.id.segmented_control_status).setOnCheckedChangeListener { group, checkedId ->
            var imageRes = when(checkedId) {
                findViewById<RadioButton>(R.id.closed).id -> R.drawable.flag_closed
                findViewById<RadioButton>(R.id.open).id -> R.drawable.flag_open
                findViewById<RadioButton>(R.id.urgent).id -> R.drawable.flag_urgent
                else -> 0
            }
            findViewById<ImageView>(R.id.choose_status_icon).setImageDrawable(ActivityCompat.getDrawable(App.ctx, imageRes))
        }
        (findViewById<SegmentedGroup>(R.id.segmented_control_status).getChildAt(1) as RadioButton).isChecked = true


        // Saves before swapping, because setupTagSelectionView discards the form views.
        findViewById<TextView>(R.id.search_tags).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveCurrentlyEnteredInfo()
                setupTagSelectionView()
            }
        })

        // Analytics is recorded after saveFlagInfo returns, and only when the stored
        // organizationName is non-null and non-blank.
        findViewById<TextView>(R.id.add_flag_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveFlagInfo()
                var user = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))
                var projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
                val company = SharedPrefUtils.getStringData(activity, "organizationName")

                if (company != null && !company.isBlank()) {
                    val event: AnalyticsEvent = AnalyticsEvent.builder()
                        .name("Flags Added")
                        .addProperty("Project Name", projectName)
                        .addProperty("Company", company)
                        .addProperty("User Email", user)
                        .build()

                    log{ "FlagAdded event 22" + event.toString() }
                    Amplify.Analytics.recordEvent(event)
                    log{ "FlagAdded here 22" }
                }
            }
        })

        // Restores the map header prompt before closing.
        findViewById<TextView>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mapFragmentHeaderTitle?.text =  stringRes(R.string.move_map_to_center_flag)
                dismiss()
            }
        })
        findViewById<EditText>(R.id.add_title_edit_text).requestFocus()
    }

    /**
     * Rebuilds the form, restores title and status, then lists the current enabledTags in the
     * form's horizontal strip.
     */
    private fun returnToPreviousView(){
        setupInitialView()
        restoreSavedInfoToViews()
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view).layoutManager = LinearLayoutManager(this.context).apply {
            orientation = RecyclerView.HORIZONTAL
        }
        findViewById<RecyclerView>(R.id.edit_tags_recycler_view).adapter = HorizontalListAdapter(enabledTags.toList(), ADDED_TAGS)
    }

    /**
     * Does nothing without a selected category. A category missing from flagsByCategory leaves the
     * grid's previous adapter in place.
     */
    private fun setupTagsListViewAccordingToNewCategory(){
        if(selectedCategory.length > 0) {
            findViewById<RecyclerView>(R.id.available_tags_recyclerview).layoutManager = GridLayoutManager(this.context, 2)
            flagsByCategory[selectedCategory]?.let {
                findViewById<RecyclerView>(R.id.available_tags_recyclerview).adapter = TagAdapter(it)
            }
        }
    }

    /**
     * Serves both the category tabs and the added-tag strips; type picks the layout, colouring and
     * click action. Both item layouts must contain R.id.category_name.
     */
    inner class HorizontalListAdapter(val list: List<String>, val type: Int) : RecyclerView.Adapter<HorizontalListAdapter.VH>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = when(type) {
                ADDED_TAGS ->
                    parent.inflate(R.layout.recyclerview_added_flag_item)
                else ->
                    parent.inflate(R.layout.recyclerview_flag_category)
            }
            return VH(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val category = list[position]
            holder.setText(category)
            holder.setClickListener(this)
        }

        /**
         * Only category items react. The clicked text becomes selectedCategory, the full rebind
         * moves the highlight, and the grid is refilled for that category.
         */
        override fun onClick(v: View?) {
            when(type){
                CATEGORY -> {
                    selectedCategory = v?.findViewById<TextView>(R.id.category_name)?.text.toString()
                    this.notifyDataSetChanged()
                    setupTagsListViewAccordingToNewCategory()
                }
            }
        }

        /**
         * setText colours before setting text: in CATEGORY mode the selected name turns green and
         * the others white.
         */
        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {

            fun setText(text: String) {
                when(type){
                    CATEGORY ->
                        if(text == selectedCategory) {view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))}
                        else {view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(App.ctx, R.color.white))}
                    ADDED_TAGS ->
                        view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(App.ctx, R.color.white))
                }

                view.findViewById<TextView>(R.id.category_name).text = text
            }

            fun setClickListener(clickListener: View.OnClickListener) {
                view.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Sets a new adapter over a fresh snapshot on each call, since the list copies enabledTags
     * rather than tracking it. It runs after every toggle and needs the tag pane layout to be
     * showing.
     */
    private fun updateAddedTags() {
        findViewById<RecyclerView>(R.id.added_tags_recyclerview).layoutManager = LinearLayoutManager(this.context).apply {
            orientation = RecyclerView.HORIZONTAL
        }
        findViewById<RecyclerView>(R.id.added_tags_recyclerview).adapter = HorizontalListAdapter(enabledTags.toList(), ADDED_TAGS)
    }

    /**
     * Tag names chosen across all categories, shared by both adapters, the save paths and dismiss.
     */
    private var enabledTags = HashSet<String>()

    /**
     * Shows one category's flags as toggleable tags; selection is keyed by flag name in
     * enabledTags.
     */
    inner class TagAdapter(val list: List<FlagModel>) : RecyclerView.Adapter<TagAdapter.VH>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = parent.inflate(R.layout.recyclerview_flag_category_with_outline)
            return VH(view)

        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val tag = list[position].flagName
            holder.setText(tag)
            holder.setClickListener(this)
            // The outline reflects whether the name is in enabledTags, so a rebind after a toggle
            // redraws the state.
            holder.setBackground(enabledTags.contains(tag))
        }

        // Toggles by the label text. A name present in several categories therefore shows as
        // selected in all of them.
        override fun onClick(v: View?) {
            val label = v?.findViewById<TextView>(R.id.category_name)?.text.toString()
            if(enabledTags.contains(label)){
                enabledTags.remove(label)
            } else{
                enabledTags.add(label)
            }

            this.notifyDataSetChanged()
            updateAddedTags()
        }

        inner class VH(val view: View) : RecyclerView.ViewHolder(view) {

            fun setText(text: String) {
                view.findViewById<TextView>(R.id.category_name).text = text
            }

            fun setClickListener(clickListener: View.OnClickListener) {
                view.setOnClickListener(clickListener)
            }

            /**
             * Selected tags get the green background with black text; unselected ones get the
             * black background with green text.
             */
            fun setBackground(enabled: Boolean) {
                if(enabled){
                    view.findViewById<TextView>(R.id.category_name).background = ContextCompat.getDrawable(this@FlagDialog.context,
                        R.drawable.rounded_green_background_enabled
                    )
                    view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(App.ctx, R.color.black))
                } else{
                    view.findViewById<TextView>(R.id.category_name).background = ContextCompat.getDrawable(this@FlagDialog.context,
                            R.drawable.rounded_black_background
                    )
                    view.findViewById<TextView>(R.id.category_name).setTextColor(ContextCompat.getColor(App.ctx, R.color.onstation_green))

                }
            }
        }
    }

    /**
     * Clears the tag selection and rebuilds the form so the next show starts from an empty form.
     * title and chosenStatus keep their last values.
     */
    override fun dismiss() {
        enabledTags.clear()
        setupInitialView()
        super.dismiss()
    }

    /**
     * Needs the form layout showing; stores the title text and the status code for
     * restoreSavedInfoToViews.
     */
    private fun saveCurrentlyEnteredInfo(){
        title = findViewById<EditText>(R.id.add_title_edit_text).text.toString()
        chosenStatus = getFlagStatus()
    }

    private fun restoreSavedInfoToViews(){
        findViewById<EditText>(R.id.add_title_edit_text).text.clear()
        findViewById<EditText>(R.id.add_title_edit_text).text.append(title)

        // For -1 no branch matches, so the default status set by setupInitialView stays checked.
        when(chosenStatus){
            CLOSED -> findViewById<RadioButton>(R.id.closed).isChecked = true
            OPEN -> findViewById<RadioButton>(R.id.open).isChecked = true
            URGENT -> findViewById<RadioButton>(R.id.urgent).isChecked = true
        }
    }

    /**
     * Builds and saves a flag with the fixed title "My First Flag" and status 1 (OPEN). Position
     * data comes from MapFragment rather than the dialog's setters, and it also returns the flag.
     */
    fun createDummyFlag(): FlagModelAWS {
        val currentProject = ProjectDao().getCurrentProject()

        var tinyDB = TinyDB(App.ctx)

        // The logged-in user's details are stored as CognitoUserDetails JSON; the attribute map
        // supplies the names and email.
        var cognitoUserData = tinyDB.getString(stringRes(R.string.logged_in_user_details))
        var updatedCognitoDetails = Gson().fromJson<CognitoUserDetails>(cognitoUserData, object : TypeToken<CognitoUserDetails>() {}.type)
        var userData:MutableMap<String, String> = updatedCognitoDetails.attributes.attributes
        var updatedFlagEmail = tinyDB.getString(stringRes(R.string.logged_in_user))

        var updatedFlagCreationDate = System.currentTimeMillis()
        var updatedFlagCode = FlagModelAWS.generateRandomFlagCode(5)

        // Builds "given family". With no given_name it gives "N/A family"; with neither it gives
        // "N/A".
        var userFirstName = ""
        if (userData.containsKey("given_name")) {
            userFirstName = userData["given_name"] ?: ""
        } else {
            userFirstName = "N/A"
        }
        if (userData.containsKey("family_name")) {
            userFirstName+=" " +userData["family_name"].toString()
        }

        // These throw when MapFragment has no coordinates; they also overwrite the dialog's lat
        // and long fields.
        lat = MapFragment.getLat!!
        long = MapFragment.getLong!!

        val csv = MapFragment.csv ?:  throw NullPointerException()

        // Each CSV row overwrites location, stationText and alignment, so the last row of size 2
        // or 4 decides them. Rows of other sizes change nothing.
        for (csvItem in csv) {
            if (csvItem.size == 2) {
                location = lat + "," + long
                stationText = ""
                alignment = ""
            } else if (csvItem.size == 4) {
                location = lat + "," + long
                alignment = MapFragment.getAlignment
                // With integer values, 12345 splits into station 123 and remainder 45; 12305 gives
                // remainder 5, padded to "05".
                val station = MapFragment.getStationLong?.div(100)
                val distanceFromCurrentLocationToCenter = MapFragment.getStationLong?.let { abs(it - (station?.times(100))!!) }
                var distanceText: String? = null
                if (distanceFromCurrentLocationToCenter != null) {
                    distanceText = if (distanceFromCurrentLocationToCenter < 10) "0$distanceFromCurrentLocationToCenter" else distanceFromCurrentLocationToCenter.toString()
                }
                // Gives for example "123+45 CL" or "123+05 CL".
                stationText = station.toString() + "+" + distanceText + " CL"
                val displayStation = "station\n${stationText}"
                println(displayStation)
            }
        }

        getTagsString()

        // The project code falls back to -11111 when there is no current project; tags are sent as
        // a single space.
        val flag = FlagModelAWS(
            0,
            (currentProject?.code ?: -11111).toString(),
            " ",
            stationText,
            alignment,
            location,
            "My First Flag",
            "D",
            1,
            updatedFlagCreationDate,
            updatedFlagEmail,
            userFirstName,
            "D",
            updatedFlagCreationDate,
            updatedFlagCode,
            "",
            "",
            "")

        AWSClient.instance.saveFlag(flag)

        val myFlagCreationDate = System.currentTimeMillis()

        // The flag-user record is written only when the token task completes; on failure the
        // device token is empty. A missing email attribute throws inside the callback.
        val instanceId = FirebaseMessaging.getInstance()
        instanceId.token.addOnCompleteListener(OnCompleteListener { task ->
            AWSClient.instance.saveFlagUser(
                FlagUserAWS(
                    flagUserId = myFlagCreationDate.toString(),
                    email = userData["email"]!!,
                    flagId = flag.createdDate,
                    lastSeenDate = myFlagCreationDate,
                    isNewChat = "0",
                    isNewFlag = "1",
                    newFlagLastSeen = 0L,
                    deviceToken = if (task.isSuccessful) task.result.toString() else ""
                )
            )
        })
        return flag
    }


    /**
     * Needs the form layout showing. It reads the title and status from the views and the rest
     * from the dialog's fields and stored user data.
     */
    private fun saveFlagInfo(){
        val flagTitle = findViewById<EditText>(R.id.add_title_edit_text).text.toString()
        // A title of only whitespace is rejected with a toast, and nothing is saved.
        if(flagTitle.trim().isEmpty()){
            toastError("Enter a flag title")
            return
        }

        val currentProject = ProjectDao().getCurrentProject()

        val ctx = App.ctx
        var tinyDB = TinyDB(ctx)

        var cognitoUserData = tinyDB.getString(stringRes(R.string.logged_in_user_details))
        var updatedCognitoDetails = Gson().fromJson<CognitoUserDetails>(cognitoUserData, object : TypeToken<CognitoUserDetails>() {}.type)
        var userData: MutableMap<String, String> = updatedCognitoDetails.attributes.attributes

        var updatedFlagAlignment = alignmentLabel
        var updatedFlagEmail = tinyDB.getString(stringRes(R.string.logged_in_user))

        var updatedFlagCreationDate = System.currentTimeMillis()
        var updatedFlagCode = FlagModelAWS.generateRandomFlagCode(5)
        var updatedFlagLocation = "$lat,$long"

        // Example: given_name "A" and family_name "B" give "A B"; without given_name it becomes
        // "N/A B".
        var userFirstName = if (userData.containsKey("given_name")) { userData["given_name"] ?: "" } else { "N/A" }
        if(userData.containsKey("family_name")) { userFirstName += " " + userData["family_name"].toString() }

        // Location is "lat,long" from setLatitudeAndLongitude. Station and alignment come from
        // setAlignmentAndStation. Status may be -1 if no button is checked.
        val flag = FlagModelAWS(
            0,
            (currentProject?.code ?: -11111).toString(),
            getTagsString(),
            station,
            updatedFlagAlignment,
            updatedFlagLocation,
            flagTitle,
            "D",
            getFlagStatus(),
            updatedFlagCreationDate,
            updatedFlagEmail,
            userFirstName,
            "D",
            updatedFlagCreationDate,
            updatedFlagCode,
            "",
            "",
            ""
        )

        // Save Flag
        AWSClient.instance.saveFlag(flag)

        // The current time doubles as the flag-user id and its last-seen date; flagId links it to
        // the flag's creation time.
        val myFlagCreationDate = System.currentTimeMillis()

        val instanceId = FirebaseMessaging.getInstance()
        instanceId.token.addOnCompleteListener(OnCompleteListener { task ->
            AWSClient.instance.saveFlagUser(
                FlagUserAWS(
                    flagUserId = myFlagCreationDate.toString(),
                    email = userData["email"]!!,
                    flagId = flag.createdDate,
                    lastSeenDate = myFlagCreationDate,
                    isNewChat = "0",
                    isNewFlag = "1",
                    newFlagLastSeen = 0L,
                    deviceToken = if (task.isSuccessful) task.result.toString() else ""
                )
            )
        })
    }

    /**
     * Feeds the four-item location label and the flag's alignment and station; set it before the
     * form is built.
     */
    fun setAlignmentAndStation(alignment: String, stationFromView: String){
        this@FlagDialog.alignmentLabel = alignment
        this@FlagDialog.station = stationFromView
    }

    /**
     * -1 until the tag pane first opens; written only by saveCurrentlyEnteredInfo.
     */
    private var chosenStatus = -1

    /**
     * Returns -1 when the radio buttons can't be found (for example while the tag pane is showing)
     * or when none is checked.
     */
    private fun getFlagStatus() : Int {
        if(findViewById<RadioButton>(R.id.closed) == null || findViewById<RadioButton>(R.id.open) == null || findViewById<RadioButton>(R.id.urgent) == null){
            return -1
        }

        if(findViewById<RadioButton>(R.id.closed).isChecked){
            return CLOSED
        } else if(findViewById<RadioButton>(R.id.open).isChecked){
            return OPEN
        } else if(findViewById<RadioButton>(R.id.urgent).isChecked){
            return URGENT
        }

        return -1
    }


    //Add Flag Form Data
    private var title = ""

    /**
     * Comma-joined names in HashSet order, which is not selection order; an empty selection gives
     * "".
     */
    private fun getTagsString() : String {
        if(enabledTags.isNotEmpty()){
            return enabledTags.joinToString(separator = ",")
        } else{
            return ""
        }
    }

    /**
     * Expected before the form is built so the coordinate label and the saved location use them.
     */
    fun setLatitudeAndLongitude(centerLat: String, centerLong: String) {
        lat = centerLat
        long = centerLong
    }
}
