/*
 * Shows a searchable list of flag conversations and refreshes it with a repeating poll.
 * onActivityCreated reads MapFragment.newFlags and kCurrentFlagUserEntries, merges them into the
 * companion map messageModel keyed by flag-user id, hands that map's values to newMessAdapter,
 * wires the SearchView to the adapter's Filter and starts a 10-second poll of getLastMessage. The
 * poll is stopped in onPause and posted again in onResume. Tapping a row clears its new mark,
 * starts a background status update and navigates to chat; tapping the flag icon navigates to the
 * map. Both routes pass the flag and users as Gson JSON in a Bundle. Because messageModel lives in
 * the companion object, its entries and their isNew marks outlive each fragment instance.
 */
package com.nordara.onstation.ui.map

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.flurry.android.FlurryAgent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.FlagWithUser
import com.nordara.onstation.data.dynamodb.MessageModel
import com.nordara.onstation.stringRes
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The fragment is its own row listener, so newMessAdapter calls back into onItemClick and
 * onItemFlagClick here.
 */
class MessagesFragment : Fragment(), onRecycleItemClickListner {

    var items: ArrayList<FlagWithUser>? = null
    internal var adapter: newMessAdapter = newMessAdapter()
    val list = arrayListOf<FlagWithUser>()
    /**
     * Both timer fields stay null until onActivityCreated sets them, and onResume and onPause test
     * for that null before touching the poll.
     */
    var timerRunnable: Runnable? = null
    var timerHandler: Handler? = null
    /**
     * Scratch holders that each pass of the onActivityCreated loop overwrites; after the loop they
     * hold the last flag's values.
     */
    var flagUser: FlagUserAWS = FlagUserAWS()
    var flagMessage: FlagModelAWS = FlagModelAWS()
    /**
     * Once set, no later flag in this fragment instance can take the isNewFlag branch, so that
     * branch marks at most one flag as new per instance.
     */
    var newFlagTouched = false
    var mapper: DynamoDBMapper? = null
    /**
     * getLastMessage launches its coroutines through this scope, so they start on the main thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    val networkDispatcher = Dispatchers.IO

    companion object {

        var lastSentMessageModel: MessageModel? = null

        /**
         * Keyed by flagUserId. onActivityCreated prunes and fills it, onItemClick writes a clicked
         * entry back, and reloadAdapter and onActivityCreated publish its values to the adapter.
         */
        var messageModel: HashMap<String, MessageModel>? = hashMapOf()

        /**
         * Set to true in enterChatFromMessages just before navigating to chat; readers must handle
         * its nullable type.
         */
        var navFromMessages: Boolean? = false

        /**
         * Millisecond units used by getTimeAgo's thresholds; DAY_MILLIS works out to 86,400,000
         * and fits in an Int.
         */
        private const val SECOND_MILLIS = 1000
        private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
        private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
        private const val DAY_MILLIS = 24 * HOUR_MILLIS

        /**
         * Returns a fragment with an empty arguments Bundle; param1 and param2 are not stored.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MessagesFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * Keeps the full list in items and the shown list in filterList. replaceItems makes them the
     * same list object, and only a non-empty query gives filterList a separate list. listner and
     * matchCountTv are lateinit and set only by replaceItems, so clicks and filtering need
     * replaceItems to have run first.
     */
    class newMessAdapter : RecyclerView.Adapter<newMessAdapter.ViewHolder>(),Filterable {
        private lateinit var listner : onRecycleItemClickListner
        private lateinit var matchCountTv : TextView
        var items: ArrayList<MessageModel> = ArrayList()
        var filterList: ArrayList<MessageModel> = ArrayList()

        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_messages_holder, parent, false)
            )
        }

        // Binds each message in the filtered list to a view
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Position indexes filterList, not items, so rows follow the current search.
            val messageData = filterList.get(position)
            holder.flagNameText.text = messageData.title

            // The date, preview and dot are written only when both flagModelAWS and flagUserAWS
            // are present; rows lacking either leave those views as they were.
            if (messageData.flagModelAWS != null) {

                if (messageData.flagUserAWS != null) {

                    if (messageData.flagModelAWS!!.createdDate != null) {

                        // With no chat date yet, the row shows the age of the flag itself,
                        // converted from its createdDate millis.
                        if (messageData.lastChatSentDate.isNullOrEmpty()) {
                            holder.dateText.text = getTimeAgo(Helper.getDateFromMillis(messageData.flagModelAWS!!.createdDate)!!)

                        } else {
                            try {

                                // The pattern puts a literal T after a space, and Z parses an
                                // offset such as +0000. A string that does not match throws into
                                // the empty catch, which leaves the date view unchanged.
                                var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd 'T'HH:mm:ss.SSSZ")
                                var date = simpleDateFormat.parse(messageData.lastChatSentDate)
                                holder.dateText.text = getTimeAgo(date!!)

                            } catch (e: Exception) {

                            }
                        }

                        // An empty last message shows the chat, camera and video icons with blank
                        // text; any message hides all three.
                        if (messageData.lastChatMsg.isNullOrEmpty()) {
                            holder.chatImg.visibility = View.VISIBLE
                            holder.cameraimg.visibility = View.VISIBLE
                            holder.videoimg.visibility = View.VISIBLE
                            holder.lastMessageText.text = ""

                        } else {
                            // Media is recognised by substring: text containing .mp4 reads New
                            // Video and text containing .png reads New Picture. When both appear,
                            // .mp4 is checked first and wins.
                            if (messageData.lastChatMsg!!.contains(".mp4")) {

                                holder.chatImg.visibility = View.INVISIBLE
                                holder.cameraimg.visibility = View.INVISIBLE
                                holder.videoimg.visibility = View.INVISIBLE

                                holder.lastMessageText.text = "New Video"

                            } else if (messageData.lastChatMsg!!.contains(".png")) {

                                holder.chatImg.visibility = View.INVISIBLE
                                holder.cameraimg.visibility = View.INVISIBLE
                                holder.videoimg.visibility = View.INVISIBLE

                                holder.lastMessageText.text = "New Picture"
                            } else {
                                holder.chatImg.visibility = View.INVISIBLE
                                holder.cameraimg.visibility = View.INVISIBLE
                                holder.videoimg.visibility = View.INVISIBLE

                                holder.lastMessageText.text = messageData.lastChatMsg
                            }
                        }


                    }

                    // isNew drives the green dot, and onItemClick clears it when the row is
                    // opened.
                    if (messageData.isNew) {

                        holder.greenDot.visibility = View.VISIBLE

                    } else {

                        holder.greenDot.visibility = View.INVISIBLE

                    }

                }

            }

            // Listeners are set again on every bind, so a recycled holder reports the message of
            // its current row.
            holder.itemView.setOnClickListener(View.OnClickListener {
                listner.onItemClick(messageData)
            })

            holder.flagView.setOnClickListener(View.OnClickListener {
                listner.onItemFlagClick(messageData)
            })


        }

        private fun currentDate(): Date {
            val cal = Calendar.getInstance()
            return cal.time
        }

        /**
         * Returns relative text by checking ranges from smallest to largest, and the first range
         * that holds wins. Division is integer, so values round down.
         */
        fun getTimeAgo(date: Date): String {
            var time = date.time
            // A value below 10^12 is treated as seconds, so 1,600,000,000 becomes
            // 1,600,000,000,000 ms before the difference is taken.
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000
            }
            val now = currentDate().time

            // TODO: localize
            val diff = now - time
            // A date in the future gives a negative diff, which falls into the first branch and
            // reads 1 second ago.
            return when {
                diff < 2 * SECOND_MILLIS -> {
                    "1 second ago"
                }
                // Example: a diff of 59,999 ms gives 59,999 / 1,000 = 59 seconds ago.
                diff < 60 * SECOND_MILLIS -> {
                    (diff / SECOND_MILLIS).toString() + " seconds ago"
                }
                // A diff of 90,000 ms is below 120,000 and reads 1 minute ago.
                diff < 2 * MINUTE_MILLIS -> {
                    "1 minute ago"
                }
                diff < 60 * MINUTE_MILLIS -> {
                    (diff / MINUTE_MILLIS).toString() + " minutes ago"
                }
                diff < 2 * HOUR_MILLIS -> {
                    "1 hour ago"
                }
                // A diff of 10,800,000 ms is at least 2 hours, so it gives 10,800,000 / 3,600,000
                // = 3 hours ago.
                diff < 24 * HOUR_MILLIS -> {
                    (diff / HOUR_MILLIS).toString() + " hours ago"
                }
                // Any diff from 24 hours up to just under 48 hours reads yesterday.
                diff < 48 * HOUR_MILLIS -> {
                    "yesterday"
                }
                // Covers 2 up to 6 days; for example, 4.5 days gives 4 days ago.
                diff < 6 * DAY_MILLIS -> {
                    (diff / DAY_MILLIS).toString() + " days ago"
                }
                else -> {
                    // From 6 days (518,400,000 ms) on, the absolute time is formatted by Helper
                    // instead.
                    Helper.convertToSimplerDate(time)
                }
            }
        }

        // Newest chat activity first
        fun sortByDateandTime() {
            // Compares the raw date strings in descending order. A missing date becomes an empty
            // string, which sorts last. Because filterList is the same list as items after
            // replaceItems, this reorders the shown rows too.
            Collections.sort(items, Comparator { first, second ->
                second.lastChatSentDate.orEmpty().compareTo(first.lastChatSentDate.orEmpty())
            })
        }

        /**
         * Sets both lists to the given list, stores the listener and label, clears the match
         * count, sorts and redraws. An active query is not reapplied here, so the full list shows
         * until the search text next changes.
         */
        fun replaceItems(items: ArrayList<MessageModel>, listner: onRecycleItemClickListner, matchCount : TextView) {
            this.items = items
            this.filterList = items
            this.listner = listner
            matchCountTv = matchCount
            matchCountTv.text =""
            this.sortByDateandTime()
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return this.filterList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val flagNameText: TextView = itemView.findViewById(R.id.Flag_Name)
            val dateText: TextView = itemView.findViewById(R.id.Flag_Created_Date)
            val lastMessageText: TextView = itemView.findViewById(R.id.Last_Message)
            val greenDot: ImageButton = itemView.findViewById(R.id.thumbgreeen)
            val flagView: ImageView = itemView.findViewById(R.id.flag_image)
            val chatImg: ImageView = itemView.findViewById(R.id.chat_image)
            val cameraimg: ImageView = itemView.findViewById(R.id.camera_image)
            val videoimg: ImageView = itemView.findViewById(R.id.video_image)
        }

        /**
         * A new Filter is built on each call. Android runs performFiltering on a worker thread and
         * publishResults on the UI thread.
         */
        override fun getFilter(): Filter {
            return object : Filter(){
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    // The matches go to publishResults, which sets filterList and the match count
                    // on the UI thread.
                    val matches: ArrayList<MessageModel>
                    if (constraint.toString().isEmpty())
                    {
                        // An empty query hands back items itself, so filterList becomes the full
                        // list again.
                        matches=items
                    }
                    else
                    {
                        val resultList= ArrayList<MessageModel>()
                        for (index in 0 until items.size)
                        {
                            // Matches case-insensitively on title or on the tags text, both
                            // lowercased with the default locale, so the query Dock matches the
                            // title Old dock. flagModelAWS is dereferenced with !!, so every item
                            // needs one.
                            if (items[index].title.toString().lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) || items[index].flagModelAWS!!.tags.toString().
                                    lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())))
                            {
                                resultList.add(items[index])
                            }
                        }
                        matches=resultList
                        println("@1094 result list count \n" + resultList.size)
                    }
                    val filterResults = FilterResults()
                    filterResults.values = matches
                    return filterResults
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Label rules: a count equal to the full size blanks the label, one match
                    // shows 1 matching flag, and zero or several show for example 0 matching flags
                    // or 3 matching flags. With 5 items and 5 matches the label stays blank even
                    // for a non-empty query.
                    filterList=results?.values as ArrayList<MessageModel>
                    if (filterList.size == items.size){
                        matchCountTv.text = ""
                    }
                    else if (filterList.size == 1){
                        matchCountTv.text = filterList.size.toString()+" matching flag"
                    }
                    else if (filterList.size == 0 || filterList.size >1){
                        matchCountTv.text = filterList.size.toString()+" matching flags"
                    }

                    notifyDataSetChanged()
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Shows the bottom navigation on entry; enterChatFromMessages and enterMap hide it again when
     * leaving this list.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        (activity as MainActivity).showNavView()
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    /**
     * Builds the list in order: merges the current flags into messageModel, installs a fresh
     * adapter and search listener, publishes the rows, runs one poll, schedules the repeating
     * poll, and hides the keyboard when the list is touched.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val newMessageModel = arrayListOf<FlagWithUser>()
        requireView().findViewById<TextView>(R.id.messageTittle).text = MapFragment.projectName
        // Sets the search field to plain text with sentence capitalisation.
        requireView().findViewById<SearchView>(R.id.searchView).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES


        if (MapFragment.newFlags!!.size == 0 &&
                this.adapter == null) {
            return
        }
        else if (MapFragment.newFlags!!.size>1 &&
            messageModel!!.containsKey("My First flag")) {
            messageModel!!.remove("My First Flag")
            return
        }

        // Only the entries of flags no longer listed go, so those kept reach the last-seen check
        // below with their state (a new dot, a sent message).
        messageModel?.keys?.retainAll(MapFragment.newFlags!!.mapNotNull { MapFragment.kCurrentFlagUserEntries[it.createdDate]?.flagUserId })
        // Each flag is paired with the flag-user entry stored under its createdDate. The !! there
        // requires every flag in newFlags to have such an entry.
        for (i in 0 until MapFragment.newFlags!!.size) {

            newMessageModel.add(
                FlagWithUser(
                    MapFragment.newFlags!!.get(i),
                    MapFragment.kCurrentFlagUserEntries[MapFragment.newFlags!!.get(i).createdDate]!!
                )
            )

            // Reassigned before the branches so they read this flag's user and message.
            this.flagUser = MapFragment.kCurrentFlagUserEntries[MapFragment.newFlags!!.get(i).createdDate]!!
            this.flagMessage = MapFragment.newFlags!!.get(i)

            // Three cases. An existing entry is rebuilt only when its last chat is older than the
            // user's lastSeenDate. The first unlisted flag with isNewFlag "1" in this instance is
            // added as new. Every other unlisted flag is added as not new.
            if (messageModel!!.containsKey(flagUser.flagUserId)) {

                    //fetch last time sent
                    var storedMessage = messageModel!![flagUser.flagUserId]!!
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd 'T'HH:mm:ss.SSSZ")
                    // An existing entry with no stored chat date is left exactly as it was.
                    if(storedMessage.lastChatSentDate != null && storedMessage.lastChatSentDate!!.isNotEmpty()) {
                        val date = simpleDateFormat.parse(storedMessage.lastChatSentDate)

                        // Example: a stored chat at 1,000 ms with lastSeenDate 2,000 is rebuilt
                        // from the flag's current chat fields with isNew false. With lastSeenDate
                        // 500, the old entry and its isNew stay.
                        if (date.time < flagUser!!.lastSeenDate) {
                            println("0852@ going to if ***")
                        messageModel!!.put(
                            flagUser!!.flagUserId!!, MessageModel(
                                flagUser!!.flagUserId!!,
                                flagMessage!!.location,
                                flagMessage!!.title,
                                flagMessage!!.lastChatMsg,
                                flagMessage!!.lastChatSentDate,
                                flagMessage!!.lastChatType,
                                MapFragment.newFlags!!.get(i),
                                flagUser!!,
                                false
                            )
                        )
                    } else {
                            println("0852@ going to else for update")
                    }
                }

            } else if (flagUser?.isNewFlag == "1" && !newFlagTouched) {

                println("@2345 going in new flag  " + flagUser?.isNewChat)
                newFlagTouched = true
                messageModel!!.put(
                    flagUser!!.flagUserId!!, MessageModel(
                        flagUser!!.flagUserId!!,
                        flagMessage!!.location,
                        flagMessage!!.title,
                        flagMessage!!.lastChatMsg,
                        flagMessage!!.lastChatSentDate,
                        flagMessage!!.lastChatType,
                        MapFragment.newFlags!!.get(i),
                        flagUser!!,
                        true
                    )
                )

            } else {
                println("@2345 in 4\n" + flagMessage?.lastChatMsg)
                messageModel!!.put(
                    flagUser!!.flagUserId!!, MessageModel(
                        flagUser!!.flagUserId!!,
                        flagMessage!!.location,
                        flagMessage!!.title,
                        flagMessage!!.lastChatMsg,
                        flagMessage!!.lastChatSentDate,
                        flagMessage!!.lastChatType,
                        MapFragment.newFlags!!.get(i),
                        flagUser!!,
                        false
                    )
                )

            }
        }

        // A fresh adapter replaces the field on every view creation. The search listener below
        // reads the field at each text change, so it filters this adapter.
        adapter = newMessAdapter()
        requireView().findViewById<RecyclerView>(R.id.messageRecyclerView).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Filtering is asynchronous; publishResults later updates the rows and the match
                // label.
                adapter.filter.filter(newText)
                return false
            }
        })
        // The values are copied into a new ArrayList, so later edits to messageModel show only
        // after the next replaceItems.
        adapter.replaceItems(ArrayList(messageModel!!.values), this,requireView().findViewById(R.id.matchCount))

        requireView().findViewById<RecyclerView>(R.id.messageRecyclerView).adapter = adapter

        // Runs one poll immediately; the runnable below repeats it.
        getLastMessage()
        // Handler() binds to the current thread's Looper, which is the main thread here, so each
        // poll runs on the UI thread.
        timerHandler = Handler()
        val delay = 10000 // 1000 milliseconds == 1 second
        // Polls for last messages every 10 s by re-posting itself. onPause removes it and onResume
        // posts it again, so polling stops while the fragment is not resumed.
        timerRunnable = object : Runnable {
            override fun run() {
                getLastMessage()
                timerHandler!!.postDelayed(this, delay.toLong())
            }
        }

        // The first repeat fires 10,000 ms after the immediate poll above.
        timerHandler!!.postDelayed(timerRunnable!!, delay.toLong())

       // Touching the list closes the keyboard and clears search focus. Returning false lets the
       // RecyclerView still scroll and receive clicks.
       requireView().findViewById<RecyclerView>(R.id.messageRecyclerView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                val imm = App.ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken,0)
                requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
                return false
            }

        })
    }

    /**
     * Launched on GlobalScope, so the update is not tied to this fragment's lifecycle and
     * continues after it is gone.
     */
    private fun updateNewChatStatus(flagUserAWS : FlagUserAWS) : Job = GlobalScope.launch {
         newChatStatusUpdate(flagUserAWS)
    }

    private fun updateNewFlagStatus(flagMessage: FlagModelAWS, flagUserAWS: FlagUserAWS) : Job = GlobalScope.launch {
        newFlagStatusUpdate(flagUserAWS, flagMessage)
    }

    /**
     * Copies messageModel's values into a list and republishes them on the UI thread.
     */
    fun reloadAdapter() {
        var msgs = arrayListOf<MessageModel>()

        for ((key, value) in messageModel!!) {

            msgs.add(value)
        }

        // replaceItems writes to a TextView and notifies the RecyclerView, so it has to run on the
        // UI thread. A poll that ends after the list has left the screen changes nothing.
        ThreadUtils.runOnUiThread(
            kotlinx.coroutines.Runnable {

                if (view?.findViewById<TextView>(R.id.matchCount) != null) {
                    adapter.replaceItems(msgs, this, requireView().findViewById<TextView>(R.id.matchCount))
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // ADJUST_NOTHING keeps the layout from resizing when the keyboard opens over the search
        // box.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Polling that onPause stopped starts again, once (onActivityCreated started it first).
        if (timerHandler != null) {
            timerHandler!!.removeCallbacks(timerRunnable!!)
            timerHandler!!.postDelayed(timerRunnable!!, 10000)
        }
    }

    override fun onPause() {
        super.onPause()
        if (timerHandler != null) {
            timerHandler!!.removeCallbacks(timerRunnable)
        }
    }

    override fun onItemClick(index: Int) {
        TODO("Not yet implemented")
    }

    /**
     * The steps run in order: hide the keyboard, mark the item seen, start the status update, save
     * the item into messageModel, redraw, then navigate. The write to messageModel keeps the dot
     * off when the list is rebuilt.
     */
    override fun onItemClick(item: MessageModel) {

        //hide keyboard on enter chat
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken,0)
        requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        item.isNew = false
        // runOnUiThread only launches a GlobalScope coroutine, so newChatStatusUpdate itself runs
        // on a background dispatcher.
        ThreadUtils.runOnUiThread(
                kotlinx.coroutines.Runnable {
                    updateNewChatStatus(item.flagUserAWS!!)
                })

        // Stored under flagUserId, the same key onActivityCreated uses, so this replaces that
        // entry.
        messageModel!!.put(item.flagUserId, item)

        // Only the flag titled My First Flag also opens an Intercom carousel.
        if (item.flagModelAWS!!.title == "My First Flag")
        {
            Intercom.client().displayCarousel("16560985")
        }

        adapter.replaceItems(ArrayList(messageModel!!.values), this, requireView().findViewById<TextView>(R.id.matchCount))
        enterChatFromMessages(item.flagModelAWS!!, item.flagUserAWS)
    }

    /**
     * A tap on the flag icon opens the map on this flag instead of the chat.
     */
    override fun onItemFlagClick(item: MessageModel) {
        enterMap(item.flagModelAWS!!, item.flagUserAWS)
    }

    /**
     * Starts one getLastMessageStep coroutine on the main dispatcher for each entry in
     * messageModel, each with the fragment and two new empty lists. With an empty map, nothing
     * runs.
     */
    private fun getLastMessage() {

        for ((key, value) in messageModel!!) {

            val flags = ArrayList<FlagModelAWS>()
            val flagsCopy = ArrayList<FlagModelAWS>()
            uiScope.launch {
                getLastMessageStep(this@MessagesFragment, flags, flagsCopy)
            }
        }
    }

    private var activityNavController: NavController? = null
    /**
     * Logs a timed Flurry event with the stored logged-in email and sets navFromMessages. Then,
     * only while attached to an activity, it hides the bottom bar and navigates to chat.
     */
    private fun enterChatFromMessages(flag: FlagModelAWS, flagUser: FlagUserAWS?) {
        //Flurry
        var email = TinyDB(App.ctx).getString(stringRes(R.string.logged_in_user))
        var articleParams: MutableMap<String, String> = HashMap() //Create Flurry Paramaters
        articleParams["Email"] = email //Add arguemnts to Flurry
        FlurryAgent.logEvent("Flag viewed from Chat Tab", articleParams, true) //Log event
        navFromMessages = true
        if (activity != null) {
            (activity as MainActivity).hideNavView()
            // channel is the flag's createdDate as text. flagUser is sent as an empty string when
            // null, so the receiver must treat an empty string as absent.
            val bundle = bundleOf(
                "channel" to flag.createdDate.toString(),
                "flag" to Gson().toJson(flag),
                "users" to Gson().toJson(MapFragment.kUserDetails),
                "flagUser" to (if (flagUser != null) Gson().toJson(flagUser) else "")
            )
            println("@1298 kUserDetails from messages\n" + MapFragment.kUserDetails)
            findNavController().navigate(
                R.id.fragment_chat,
                bundle
            )
        }
    }

    /**
     * Does nothing without an activity. Otherwise it hides the bottom bar, sets
     * MapFragment.IS_LOAD_FLAG_FROM_MESSAGE and navigates to the map destination with the flag,
     * user details and flag user as JSON.
     */
    private fun enterMap(flag: FlagModelAWS, flagUser: FlagUserAWS?) {

        if (activity != null) {
            (activity as MainActivity).hideNavView()
            val bundle = bundleOf(
                "flag" to Gson().toJson(flag),
                "users" to Gson().toJson(MapFragment.kUserDetails),
                "flagUser" to (if(flagUser != null) Gson().toJson(flagUser) else "")
            )
            MapFragment.IS_LOAD_FLAG_FROM_MESSAGE = true
            activityNavController?.setGraph(R.navigation.map_navigation)
            val navView = (activity as MainActivity).findViewById<BottomNavigationView>(R.id.nav_view)
            // Index 2 is the third item of the bottom bar's menu, which is marked as checked
            // directly here.
            val item = navView.menu.getItem(2)
            item.isChecked = true
            findNavController().navigate(
                R.id.fragment_map,
                bundle
            )
        }
    }
}
