/*
 * Fills in the map fragment's flag filter pullout when run. It reads the epoch-millisecond dates
 * list to label the start and end dates and to size a date range slider in whole days. A listener
 * then turns slider positions back into calendar dates, stores them and the day offsets on the
 * fragment, and calls showFlags(). Finally, two recycler views get layout managers and
 * FlagMenuAdapter instances. Every step dereferences mapFragment.view with !!, so it must run
 * while the fragment's view exists.
 */
package com.nordara.onstation.ui.map

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.nordara.onstation.R
import com.nordara.onstation.log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class FlagsOptionsMenuRunnable(
    private val mapFragment: MapFragment,
    private val dates: List<Long>,
    private val displayTags: List<String>) :
    Runnable {

    override fun run() {
        val locale = Locale.getDefault()
        val format = SimpleDateFormat("MMM dd, yyyy", locale)
        // With no dates, the labels and slider are left as they are, but both menus below are
        // still set up.
        if (dates.isNotEmpty()) {

            // The first entry is taken as the range start and the last as the range end.
            val date = Date(dates.first())
            var lastDate = date
            mapFragment.view!!.findViewById<TextView>(R.id.range_start_date)?.text = format.format(date)
            if (dates.size >= 2) {
                lastDate = Date(dates.last())
                mapFragment.view!!.findViewById<TextView>(R.id.range_end_date)?.text = format.format(lastDate)
            }else{
                mapFragment.view!!.findViewById<TextView>(R.id.range_end_date)?.text = format.format(date)
            }

            val diff = lastDate.time - date.time
            // The conversion truncates to whole days, so a 36-hour difference gives 1 day.
            val diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toFloat()
            // flags all on one day would otherwise give an empty range
            val endDuration = if (diffDays == 0f) diffDays + 0.01f else diffDays

            mapFragment.view!!.findViewById<RangeSeekBar>(R.id.date_range_seekbar)?.setRange(0f, endDuration)
            mapFragment.view!!.findViewById<RangeSeekBar>(R.id.date_range_seekbar)?.setSteps(1)

            mapFragment.view!!.findViewById<RangeSeekBar>(R.id.date_range_seekbar)?.setOnRangeChangedListener(
                object :
                    OnRangeChangedListener {
                    override fun onRangeChanged(
                        view: RangeSeekBar,
                        leftValue: Float,
                        rightValue: Float,
                        isFromUser: Boolean
                    ) {
                        // The stored thresholds are day offsets from the first date, truncated, so
                        // 2.7 becomes 2.
                        mapFragment.flagDateThresholdMinimum = leftValue.toLong()
                        mapFragment.flagDateThresholdMaximum = rightValue.toLong()

                        // The calendar starts from the first date on each change, so a left value
                        // of 3 gives the first date plus 3 days.
                        var c = Calendar.getInstance()
                        c.time = date
                        c.add(Calendar.DATE, leftValue.toInt())
                        val newStartDate = c.time
                        mapFragment.view!!.findViewById<TextView>(R.id.range_start_date).text = format.format(newStartDate)

                        c.time = lastDate
                        // The end date counts back from the last date: with diffDays 10 and a
                        // right value of 7, it lands 3 days before the last date.
                        val difference = diffDays.toInt() - rightValue.toInt()
                        c.add(Calendar.DATE, -difference)

                        val newEndDate = c.time
                        mapFragment.view!!.findViewById<TextView>(R.id.range_end_date).text = format.format(newEndDate)
                        mapFragment.startDate = newStartDate
                        mapFragment.endDate = newEndDate
                        mapFragment.forceFlagUpdate = true
                        // This runs on every range change, whether or not isFromUser is true.
                        mapFragment.showFlags()
                    }

                    // Touch start and stop do nothing; all updates happen in onRangeChanged.
                    override fun onStartTrackingTouch(
                        view: RangeSeekBar,
                        isLeft: Boolean
                    ) {
                    }

                    override fun onStopTrackingTouch(
                        view: RangeSeekBar,
                        isLeft: Boolean
                    ) {
                    }
                })
        }

        log { "setting up pullout menu" }

        val filterItems = arrayListOf("New Flags", "New Chats", "Open", "Closed")

        // The groups list gets the four fixed labels with DISPLAY_GROUP, and the tags list gets
        // displayTags with DISPLAY_TAGS, each with its own LinearLayoutManager.
        mapFragment.view!!.findViewById<RecyclerView>(R.id.display_group_recycler_view)?.layoutManager = LinearLayoutManager(mapFragment.context)
        mapFragment.view!!.findViewById<RecyclerView>(R.id.display_group_recycler_view)?.adapter = mapFragment.FlagMenuAdapter(filterItems, mapFragment.DISPLAY_GROUP)

        mapFragment.view!!.findViewById<RecyclerView>(R.id.display_tags_recycler_view)?.layoutManager = LinearLayoutManager(mapFragment.context)
        mapFragment.view!!.findViewById<RecyclerView>(R.id.display_tags_recycler_view)?.adapter = mapFragment.FlagMenuAdapter(displayTags, mapFragment.DISPLAY_TAGS)
    }
}
