package com.nordara.onstation.ui.map

import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.arcgisruntime.util.ListenableList
import com.google.gson.Gson
import com.nordara.onstation.e
import com.nordara.onstation.isClosed
import com.nordara.onstation.isOpen
import com.nordara.onstation.isThisFlagNewToThisUser
import com.nordara.onstation.isUrgent
import com.nordara.onstation.log
import com.nordara.onstation.runDebug
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class MapFragment : Fragment() {

    /**
     * Shared by every instance of this fragment: the last parsed point, the map view and the flag
     * user entries keyed by createdDate.
     */
    companion object {
        private var pointy: Point? = null
        var mapView: MapView? = null
        private var kCurrentFlagUserEntries = HashMap<kotlin.Long, FlagUserAWS>()
    }

    private lateinit var kGraphicsOverlay: GraphicsOverlay
    private var kFlagGraphicsList: ListenableList<Graphic>? = null
    var kFlags: ArrayList<FlagModelAWS> = ArrayList()
    var newFlagsOption = false
    var newChatsOption = false
    var openOption = false
    var closedOption = false
    val kDisplayTagFilters = HashSet<String>()
    private var initialLoad = false
    lateinit var kFlagsOverlay: GraphicsOverlay
    var startDate: Date? = null
    var endDate: Date? = null

    private var absolutelyShowThisFlag = false

    /**
     * Only an unforced refresh consults the throttle, and a throttled call returns before anything
     * changes, so the markers already on the map stay as they are.
     */
    @Synchronized
    fun showFlags() { // TODO rename to refreshFlags?
        if (!shouldForceFlagUpdate()) {
            if (throttleFlagUpdate()) {
                return
            }
        }

        val flagsPassingFilter = ArrayList<Graphic>()
        synchronized(kFlags) {
            for (flag in kFlags) {
                if (showFlagsOption == false) { // flags master toggle
                    continue
                }
                // Returning here abandons the whole pass, so the graphics list is not replaced.
                if (kCurrentFlagUserEntries == null || flag == null) {
                    return
                }
                flag.createdDate
                // Flag user entries are keyed by the flag's createdDate; a flag without an entry
                // is never drawn.
                val flagUser = kCurrentFlagUserEntries[flag.createdDate] ?: continue

                var hasNewFlag: Boolean = false
                var hasNewChat = false
                var outOfDateRange = false
                var hasDesiredTag = false
                var hasTagFilter = false
                var hasOpenClosedFilter = false
                absolutelyShowThisFlag = false
                // this forces no filters when everything is reloaded
                runDebug { if (initialLoad) { absolutelyShowThisFlag = true } }

                // check if the flag is new for this user
                run { hasNewFlag = showFlagAsNewForThisUser(flagUser, flag) }
                // Either date bound sets hasOpenClosedFilter, which the visibility rules below
                // treat as the date-range check.
                startDate?.let {
                    hasOpenClosedFilter = true
                    if (Date(flag.createdDate).before(it)) {
                        outOfDateRange = true
                    }
                }
                endDate?.let {
                    hasOpenClosedFilter = true
                    if (Date(flag.createdDate).after(it)) {
                        outOfDateRange = true
                    }
                }
                if (flagUser != null) {
                    // A chat counts as new when the flag was seen after this user last saw it, or
                    // when the flag itself reports one.
                    if (flagUser.lastSeenDate < flag.lastSeenDate || flag.hasNewChat) {
                        println("flagmodel last seen date " + flag.lastSeenDate)
                        println("flag user last seen date " + flagUser.lastSeenDate)
                        println("does flag model has new chat " + flag.hasNewChat)
                        hasNewChat = true
                    }
                }
                val isOpenOrUrgent = isOpen(flag) || isUrgent(flag)
                val isClosed = isClosed(flag)

                // With tag filters set, a flag passes only if one of its non-empty comma-separated
                // tags is in the set. A flag with no tags never passes, e.g. "a,,b" checks only a
                // and b.
                run { if (!kDisplayTagFilters.isEmpty()) { // if filter set
                    hasTagFilter = true
                    val tags = (flag.tags ?: "").split(",")
                    val actual_taglist = ArrayList<String>()
                    for (tag in tags) {
                        if (tag.length > 0) {
                            actual_taglist.add(tag)
                        }
                    }
                    if (actual_taglist.isEmpty()) {
                        // nothing to add here
                    } else {
                        for (tag in actual_taglist) {
                            if (kDisplayTagFilters.contains(tag)) {
                                hasDesiredTag = true
                                break
                            }
                        }
                    }
                } }
                // Enabled status toggles are ORed together. A tag filter then also requires a
                // matching tag, and a date bound hides flags outside the range.
                var showFlag = false
                run { run {
                    val visibilityList = ArrayList<Boolean>()
                    if (openOption == true) {
                        visibilityList.add(isOpenOrUrgent)
                    }
                    if (closedOption == true) {
                        visibilityList.add(isClosed)
                    }
                    if (newFlagsOption == true) {
                        visibilityList.add(hasNewFlag)
                    }
                    if (newChatsOption == true) {
                        visibilityList.add(hasNewChat)
                    }
                    if (hasTagFilter) {
                        if (hasOpenClosedFilter) {
                            if (isAnyOfTheseTrue(visibilityList)) {
                                if (hasDesiredTag) {
                                    if (outOfDateRange) {
                                        showFlag = false
                                    } else {
                                        showFlag = true
                                    }
                                }
                            }
                        } else {
                            if (isAnyOfTheseTrue(visibilityList)) {
                                if (hasDesiredTag) {
                                    showFlag = true
                                }
                            }
                        }
                    } else {
                        if (hasOpenClosedFilter) {
                            if (outOfDateRange) {
                                showFlag = false
                            } else {
                                showFlag = isAnyOfTheseTrue(visibilityList)
                            }
                        } else {
                            showFlag = isAnyOfTheseTrue(visibilityList)
                        }
                    }
                } }
                // now show the flag if to be shown
                runDebug { if (absolutelyShowThisFlag) { showFlag = true } }


                // A flag whose title matches the one passed as JSON in the arguments
                // (case-sensitive) skips the filters, though it still needs a map scale and a
                // location.
                if (arguments != null) {
                    val gson_new = Gson()
                    val flagx = gson_new.fromJson(
                        requireArguments().getString("flag"), FlagModelAWS::class.java
                    )
                    if (flagx != null) {
                        if (flag.title.equals(flagx.title, false)) {
                            showFlag = true
                        }
                    }
                } // show the flag passed in the fragment arguments

                if (!showFlag) {
                    continue
                }

                var slop: Double
                val scale: Double

                if (mapView != null) {
                    scale = mapView!!.mapScale
                    // A NaN scale ends the whole pass, so the markers already shown are left
                    // unchanged.
                    if (scale.isNaN()) { return }
                    // Slop grows with zoom-out, e.g. scale 40000 gives slop 20, which shrinks the
                    // marker below.
                    slop = scale / 2000
                } else {
                    continue
                }
                // whether or not to show details of flag
                var visible = false
                // Below scale 18000 details are always drawn; further out the view model setting
                // decides.
                if (scale < 18000) {
                    visible = true
                } else {
                    visible = mapViewModel.showFlagDetailsOnResume
                }

                var picDrawable = PictureMarkerSymbol.createAsync(
                    getMarkerImageForFlag(
                        flag, visible, flag.title, hasNewChat, isThisFlagNewToThisUser(flagUser)
                    )
                ).get() as PictureMarkerSymbol
                // Width starts at 130 minus slop and is clamped to 30..120. For scale 40000: slop
                // 20, width 110, height 110*5.64/5*0.8 = 99.264, width 110*1.3*0.8 = 114.4. A
                // width under 0.01 (scale above about 259980) ends the whole pass.
                var daWidth = (100 - slop + 30).toFloat()
                if (daWidth < 0.01) { return }
                initialLoad = true
                picDrawable.setWidth(daWidth)
                picDrawable.setWidth(
                    min(
                        120.0, max(30.0, ((picDrawable.getWidth()).toDouble()))
                    ).toFloat()
                )
                picDrawable.setHeight(((picDrawable.getWidth().toDouble()) * 5.64).toFloat())
                picDrawable.setWidth(picDrawable.getWidth() * 1.3.toFloat())
                picDrawable.setHeight(picDrawable.getHeight() / 5)
                picDrawable.setHeight(picDrawable.getHeight() * .8.toFloat())
                picDrawable.setWidth(picDrawable.getWidth() * .8.toFloat())

                // anchor the marker at its bottom edge
                picDrawable.setOffsetY(picDrawable.getHeight() / 2)

                // Location text is "latitude,longitude", while Point takes x (longitude) first.
                val location = flag.location
                val labels = location?.split(",")
                if (labels != null) {
                    try {
                        val latitude = labels[0].toDouble()
                        val longitude = labels[1].toDouble()
                        pointy = Point(longitude, latitude, SpatialReferences.getWgs84())
                    } catch (nfe: NumberFormatException) {
                        System.out.println("@7890 number format exception\n") // caught
                        log { "number format exception while parsing flag location" } // caught
                    }
                } else {
                    continue
                }


                val resultAttributes =
                    mutableMapOf<String, Any>()
                val gson = Gson()
                val flagString = gson.toJson(flag)
                resultAttributes["flag"] = flagString
                val pointGraphic = Graphic(pointy, resultAttributes, picDrawable)
                // With no overlays yet, kGraphicsOverlay is added first so it sits at index 0.
                if (mapView!!.graphicsOverlays?.isEmpty()!!) { // sign that this is the first graphic

                    val flagSymbol = SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.X, -0xff0100, 6f
                    )
                    kGraphicsOverlay.renderer =
                        SimpleRenderer(flagSymbol) //TODO only create a new flag symbol when necessary
                    // add the overlay to the list
                    val graphicOverlay = mapView!!.graphicsOverlays
                    if (graphicOverlay != null) {
                        if (!graphicOverlay.contains(kGraphicsOverlay)) {
                            try {
                                graphicOverlay.add(kGraphicsOverlay)
                            } catch (arcEx: ArcGISRuntimeException) {
                                log { "could not add graphics overlay" } // caught
                                e { "could not add graphics overlay: " + arcEx.message }
                            } catch (iaEx: IllegalArgumentException) {
                                log { "illegal argument adding graphics overlay" } // caught
                                e { "illegal argument adding graphics overlay: " + iaEx.message }
                            }
                        }
                    }
                } // if first graphic

                // kFlagsOverlay is added once, after kGraphicsOverlay, so it lands at index 1.
                if (mapView!!.graphicsOverlays.size == 1 || !mapViewModel.addedRenderer) {
                    // add a new renderer
                    val rendererSymbol = SimpleRenderer()
                    kFlagsOverlay.renderer = rendererSymbol

                    try {
                        mapView!!.graphicsOverlays.add(kFlagsOverlay)
                    } catch (arcEx: ArcGISRuntimeException) {
                        log { "could not add flags overlay" } // caught
                        e { "could not add flags overlay: " + arcEx.message }
                    } catch (iaEx: IllegalArgumentException) {
                        log { "illegal argument adding flags overlay" } // caught
                        e { "illegal argument adding flags overlay: " + iaEx.message }
                    }
                    mapViewModel.addedRenderer = true
                }

                // Graphics are collected only once both overlays exist; index 1 is the flags
                // overlay.
                if (mapView!!.graphicsOverlays
                        .size == 2
                ) { // kflags overlay add these to the flags layer
                    val flagsOverlay = mapView!!.graphicsOverlays[1]
                    kFlagGraphicsList = flagsOverlay.graphics
                    flagsPassingFilter.add(pointGraphic)

                    mapViewModel.kGraphicsOverlays = mapView!!.graphicsOverlays
                }
            } // end of for each kFlag

            // The flags overlay contents are replaced wholesale, so flags that no longer pass the
            // filters disappear. Nothing changes while the list has not been found.
            if (kFlagGraphicsList != null) {
                kFlagGraphicsList!!.clear()
                kFlagGraphicsList!!.addAll(flagsPassingFilter)
            }
        }
    } // end function show flags


    /**
     * An empty list means no status toggle is enabled, which counts as no restriction and shows
     * the flag. Otherwise any true entry is enough.
     */
    private fun isAnyOfTheseTrue(menu_filters: List<Boolean>): Boolean {
        if (menu_filters.isEmpty()) { return true }
        var result = false
        for (mf in menu_filters) {
            result = if (result || !mf) result else result || mf
        } // if any are true, use as filter

        return result
    }


    /**
     * Collects the sorted creation dates and the distinct tags for the options menu. Tags are
     * split on commas, and empty and "No tags" entries are dropped.
     */
    fun parseFlags(flags: List<FlagModelAWS>) {
        val dates = ArrayList<kotlin.Long>()
        val tags = HashSet<String>()
        try {
            for (i in 0..flags.size - 1) {
                if (flags[i] == null) continue
                dates.add(flags[i].createdDate)
                val daTag = flags[i].tags
                if (daTag != null) {
                    if (daTag.contains(",")) {
                        tags.addAll(daTag.split(","))
                    } else {
                        tags.add(daTag)
                    }
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            println(" @1234 Went inside ArrayIndexOutOfBoundsException")
        }
        dates.sort()
        if (tags.contains("")) { tags.remove("") }
        if (tags.contains("No tags")) { tags.remove("No tags") }
        setupFlagsOptionsMenu(dates, tags.toList())
    } // end function parse flags


    /**
     * "1" marks a flag as new outright. With "0", the flag stays new while newFlagLastSeen
     * (milliseconds, 0 meaning never) is within the last hour, counted in whole hours.
     */
    private fun showFlagAsNewForThisUser(flagUser: FlagUserAWS?, flag: FlagModelAWS?): Boolean {
        if (flagUser == null || flag == null) {
            return false
        } else {
            if (flagUser.isNewFlag == "1") { // user marked flag as a new flag
                return true
            } else {
                if (flagUser.newFlagLastSeen == 0L) {
                    return false
                }
                val oldx = flagUser.newFlagLastSeen / 1000
                // Hours truncate, so diff stays 1 until two full hours pass, e.g. 90 minutes gives
                // diff 1.
                val diff = ((Date().time / 1000 - oldx) / 3600).toInt()
                // still new if last seen no more than an hour ago
                return flagUser.isNewFlag == "0" && diff <= 1
            }
        }
    } // end function show flag as new for this user


    private fun setupFlagsOptionsMenu(list_of_dates: List<kotlin.Long>, tags: List<String>) {
        activity?.runOnUiThread(object : java.lang.Runnable {
            override fun run() { // Define what new items to show, open/closed, show/hide flags
            }
        })
    } // end function refresh options menu

    /**
     * Stores the current filter state on the view model so it can be restored later.
     */
    private fun saveFlagOptions() {
        log { "save flag options" }
        val flagOptions = FlagOptions(
            startDate,
            endDate,
            showFlagsOption,
            newFlagsOption,
            newChatsOption,
            openOption,
            closedOption,
            kDisplayTagFilters
        )
        mapViewModel.flagOptions = flagOptions
    }

    lateinit var mapViewModel: MapViewModel
    private var showFlagsOption = false
} // end flag frag class
