/*
 * Handles touch gestures on the map view and, for a single tap, finds the flag graphic under the
 * finger and opens a callout about it. A tap first records a "Flags Viewed" analytics event and
 * dismisses the previous callout. It then starts an asynchronous identify on the fragment's flags
 * overlay, and everything after that runs in the done listener, after this method has already
 * returned. That listener parses the flag, updates and saves the user's seen state, builds the
 * callout view and wires its buttons, then recenters the map. Scroll and up events keep a two-flag
 * moving/just-moved state on the fragment.
 */
package com.nordara.onstation.ui.map

import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.Callout
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult
import com.esri.arcgisruntime.mapping.view.MapView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.stringRes
import com.nordara.onstation.views.OnStationCompoundButton
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import io.intercom.android.sdk.Intercom

class MapTouchListener(internal val mapFragment: MapFragment, context: Context?, view: MapView?) : DefaultMapViewOnTouchListener(context, view) {
  /**
   * Returns true without calling super, so the default double-tap handling in
   * DefaultMapViewOnTouchListener is skipped.
   */
  override fun onDoubleTap(e: MotionEvent?): Boolean {
    return true
  }

  override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
    // The logged-in user's email and the current project title are read from TinyDB and used only
    // as analytics properties.
    val useremail = TinyDB(App.ctx!!).getString(mapFragment!!.getString(
      R.string.logged_in_user))

    val projectTitle = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))
    var companyName = SharedPrefUtils.getStringData(mapFragment.activity, "organizationName")
    // A null or blank organization name skips the analytics event, but tap handling continues.
    if (companyName != null) {
      if (!companyName.isNullOrBlank()) {
        val event = AnalyticsEvent.builder()
          .name("Flags Viewed")
          .addProperty("Project Name", projectTitle)
          .addProperty("Company", companyName)
          .addProperty("User Email", useremail)
          .build()

        Amplify.Analytics.recordEvent(event)
        log { "FlagsViewed here 33$event" }
      }
    }


    // With a null event nothing is identified and only the superclass handles the tap.
    if (e != null) {
      val mostRecentCallout = mapFragment.kMostRecentCallout

      // The previous callout is closed before the identify starts, so a tap on empty map still
      // closes it.
      if (mostRecentCallout != null) {
        mostRecentCallout.dismiss()
      }
      val screenPoint = Point(
        e.getX().toInt(),
        e.getY().toInt()
      )

      // create a map point from screen point
      val mapPoint = MapFragment.mapView?.screenToLocation(screenPoint)
      // Looks for graphics within a tolerance of 10 around the tapped screen point, returning
      // graphics rather than popups only.
      val identifyResults: ListenableFuture<IdentifyGraphicsOverlayResult>? =
        MapFragment.mapView?.identifyGraphicsOverlayAsync(mapFragment!!.kFlagsOverlay, screenPoint, 10.0, false)

      // Runs once the identify future completes, so all later state changes happen after
      // onSingleTapConfirmed has returned.
      identifyResults?.addDoneListener {
        val results: IdentifyGraphicsOverlayResult = identifyResults.get()
        val graphics = results.getGraphics()

        // if there is a graphic from the graphics overlay under the clicked point
        if (!graphics.isEmpty()) {
          mapFragment!!.saveCurrentViewpoint()
          mapFragment.view!!.findViewById<ImageView>(R.id.station_finder_crosshair).visibility = View.INVISIBLE

          // get the first graphic selected
          val graphic = graphics.first()


          val gson = Gson()
          // The graphic's "flag" attribute holds a JSON string, which becomes the fragment's
          // current flag model used by every later step.
          mapFragment!!.flagModel =
            gson.fromJson<FlagModelAWS?>(graphic.attributes["flag"].toString(), object : TypeToken<FlagModelAWS>() {}.type) as FlagModelAWS

          // stored as "latitude,longitude"
          val flagPoint = mapFragment.flagModel!!.location
          // For "45.5,-122.6", splitPoint[0] is "45.5" (latitude) and splitPoint[1] is "-122.6"
          // (longitude).
          val splitPoint = flagPoint!!.split(",")

          val flagUserEntries = MapFragment.kCurrentFlagUserEntries
          // Flag-user entries are keyed by the flag's createdDate, and a missing key leaves
          // thisFlagUser null, which skips the seen-state update.
          mapFragment.thisFlagUser = flagUserEntries[mapFragment.flagModel!!.createdDate]

          val thisFlagUser = mapFragment.thisFlagUser
          if (thisFlagUser != null) {
            val timeOfFlagTouch = System.currentTimeMillis()
            thisFlagUser.lastSeenDate = timeOfFlagTouch

            println("chat last seen time in map after touching the flag " + thisFlagUser!!.lastSeenDate.toString() + "  " + timeOfFlagTouch.toString())
            // A new flag is marked seen by stamping newFlagLastSeen with the same touch time and
            // setting isNewFlag to "0" before the save.
            if(thisFlagUser.isNewFlag == "1"){
              thisFlagUser!!.newFlagLastSeen = timeOfFlagTouch

              println("flag last seen time in map after touching the flag " + thisFlagUser!!.newFlagLastSeen.toString() + "  " + timeOfFlagTouch.toString())
              thisFlagUser!!.isNewFlag="0"

            }


            // Persists the updated last-seen fields whether or not the flag was new.
            AWSClient.instance.saveFlagUser(thisFlagUser)

          }

          if( mapFragment.flagModel!!.title.equals("My First Flag") ){

                 Intercom.client().displayCarousel("16560985")
          }

          val callout: Callout? = MapFragment.mapView?.callout
          // Without a callout, the flag model and flag user are still updated but no UI is shown.
          if(callout !=null) {
            val inflater : LayoutInflater = LayoutInflater.from(mapFragment.context)
            val calloutView: View = inflater.inflate(R.layout.map_callout_view, null)
            // The generated id is handed to the chat loader and the chat click listener so they
            // can find this callout view.
            val id = View.generateViewId()
            calloutView.id = id
            calloutView.setClipToOutline(true)

            callout!!.setContent(calloutView)
            callout.setLocation(mapPoint)


            callout.setStyle(
              Callout.Style(
                App.ctx!!,
                R.xml.callout_style
              )
            )

            // Stored so the next single tap can dismiss this callout.
            mapFragment.kMostRecentCallout = callout

            val flagCreatedDate = mapFragment!!.flagModel!!.createdDate
            // The flag's createdDate, as a string, serves as its chat channel name.
            val flagChatChannel = flagCreatedDate.toString()
            mapFragment!!.getChatMessagesForCalloutRecyclerView(
              flagChatChannel,
              calloutView,
              mapFragment.flagModel!!,
              id
            )
            val calloutAlertsSwitchView: OnStationCompoundButton = calloutView.findViewById(R.id.alerts)
            calloutAlertsSwitchView.visibility = View.VISIBLE

            calloutView.findViewById<TextView>(R.id.enter_chat).setOnClickListener (object: View.OnClickListener {
              override  public fun onClick(p0: View?){
                mapFragment.enterChat(mapFragment.flagModel!!, mapFragment.thisFlagUser)
              }

            })
            calloutView.findViewById<OnStationCompoundButton>(R.id.alerts)
              .setOnClickListener(NotImplementedClickListener)

            // A latitude or longitude that is not numeric is only logged, leaving
            // lastClickedFlagPoint unset and the exit button without a listener.
            try {
              val flagLonDouble = splitPoint[1].toDouble()
              val flagLatDouble = splitPoint.first().toDouble()

              // Longitude becomes x and latitude becomes y, in WGS84.
              var point = com.esri.arcgisruntime.geometry.Point(
                flagLonDouble,
                flagLatDouble,
                SpatialReferences.getWgs84()
              )
              mapFragment.lastClickedFlagPoint = point
              calloutView.findViewById<OnStationCompoundButton>(R.id.exit).setOnClickListener(
                RevertClickListener(callout, point!!, this, splitPoint)
              )

            }


            catch (e: NumberFormatException) {
              println("@0123 number format exception\n")
              log { "@0123 number format exception\n" }

            }

            mapFragment.getFlagCreatorsNameForFlagCallout(
              calloutView,
              mapFragment.flagModel!!
            )

            calloutView.findViewById<OnStationCompoundButton>(R.id.details).setOnClickListener(
              CalloutDetailsClickListener(calloutView, this, splitPoint )
            )
            calloutView.findViewById<OnStationCompoundButton>(R.id.chat_button)
              .setOnClickListener(
                CalloutChatClickListener(
                  calloutView, flagChatChannel, id, this, splitPoint

                )
              )

            // Only y is shifted, so a tap at map point (1000, 5000) recenters on (1000, 5700).
            val centerX = mapPoint!!.x
            val centerY = mapPoint!!.y+700 // shifting the center down


            val mapPointToCenterOn = com.esri.arcgisruntime.geometry.Point(centerX, centerY)

            // The callout opens on its chat view, not on details, and the flag's new-chat marker
            // is cleared.
            mapFragment.flagModel!!.hasNewChat = false
            mapFragment.onChat = true
            mapFragment.onDetails = false

            callout.show()
            if(mapFragment.isStationFinderOpen()){
              mapFragment.closeStationFinder()
            }
            mapFragment.showingCallout = true
            // The map recenters asynchronously at scale 12000 after the callout is already
            // visible.
            MapFragment.mapView?.setViewpointCenterAsync(mapPointToCenterOn,12000.0)


          }
        } //if not empty
      } //addDoneListener future

    } // endif e !null

    // Returns the superclass result at once, before the identify listener has run.
    return super.onSingleTapConfirmed(e)
  } //onSingleTapConfirmed

  /**
   * Rotation and double-touch drag are consumed without calling super, so the default handling of
   * these gestures is skipped.
   */
  override fun onRotate(event: MotionEvent?, rotationAngle: Double): Boolean = true
  override fun onDoubleTouchDrag(event: MotionEvent?): Boolean = true

  /**
   * While a scroll is in progress, moving is true and just-moved is false.
   */
  override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
    mapFragment.userJustMovedMap = false
    mapFragment.userIsMovingMap = true
    return super.onScroll(e1, e2, distanceX, distanceY)
  }

  override fun onUp(e: MotionEvent?): Boolean {
    // Only an up event that ends a scroll flips moving to just-moved, so a plain tap leaves both
    // flags as they were.
    if (mapFragment.userIsMovingMap) {
      mapFragment.userIsMovingMap = false
      mapFragment.userJustMovedMap = true
    }
    return super.onUp(e)
  }
}
