/*
 * Once the map view reports a completed draw, this listener waits three seconds, snapshots the
 * fragment's map view into a 240 by 240 thumbnail and stores it as the fragment's bitmapCenter. If
 * a save was requested meanwhile through saveWhenDone, it then starts that save. The fragment's
 * makingImage flag stops repeated completed draws from scheduling more than one snapshot.
 */
package com.nordara.onstation.ui.map

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Handler
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.view.DrawStatus
import com.esri.arcgisruntime.mapping.view.DrawStatusChangedEvent
import com.esri.arcgisruntime.mapping.view.DrawStatusChangedListener
import com.esri.arcgisruntime.mapping.view.MapView
import com.snatik.storage.Storage
import kotlin.jvm.internal.Ref

internal class MapDrawStatusListener(private val lat: Double, private val latMax: Ref.DoubleRef, private val latMin: Ref.DoubleRef, private val longMin: Ref.DoubleRef, private val longMax: Ref.DoubleRef, private val map: ArcGISMap, private val storage: Storage, private val view: MapView, private val fragment: PhotoEditorFragment) : DrawStatusChangedListener {
    override fun drawStatusChanged(drawStatusChangedEvent: DrawStatusChangedEvent) {
        if (drawStatusChangedEvent.drawStatus == DrawStatus.COMPLETED) {
            // makingImage is cleared only by the save listener after a save finishes or fails, so
            // until then further COMPLETED events are ignored.
            if (!fragment.makingImage) {
                fragment.makingImage = true
                // A Handler built without a looper uses the current thread's looper, so the block
                // runs on that thread after 3000 ms.
                Handler().postDelayed({

                    fragment.mapView?.apply {

                        // get() blocks until the export future finishes. extractThumbnail
                        // center-crops and scales the image to 240 by 240.
                        val bitmap: Bitmap = ThumbnailUtils.extractThumbnail(exportImageAsync().get(), 240, 240)
                        fragment.bitmapCenter = bitmap
                        if (fragment.saveWhenDone) {
                            fragment.saveWhenDone = false
                            if (fragment.navigatedFromChatFragment) {
                                fragment.saveImage(1)
                            } else {
                                fragment.saveImage(0)
                            }
                        }
                    }
                }, 3000)
            }
        }
    }
}
