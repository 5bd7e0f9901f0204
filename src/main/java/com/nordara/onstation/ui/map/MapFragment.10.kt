package com.nordara.onstation.ui.map

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.view.MapView
import com.google.gson.GsonBuilder
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.fullTrim
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.runDebug
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils
import java.util.UUID

class MapFragment : Fragment() {
    companion object {
        /**
         * This lives in the companion, so every MapFragment instance shares one map view. Reading
         * it before it is assigned throws.
         */
        lateinit var mapView: MapView
    }

    /**
     * This holds the label of the layer most recently turned on, and starts as empty.
     */
    private var lastGISLayerClickedOn = ""

    inner class GisLayersAdapter(
        val featureLayers: ArrayList<FeatureLayerInfo>
    ) : RecyclerView.Adapter<GisLayersAdapter.FeatureLayerViewHolder>(), View.OnClickListener {
        val TAG = "GisLayerAdapter"
        init {
            // The "Model" layer goes first, then "Stationing", then the rest in their given order
            val orderedFeatureLayers = arrayListOf<FeatureLayerInfo>()
            // These hold the special-order layers until every other layer has been collected.
            var modelLayer: FeatureLayerInfo? = null
            var stationingLayer: FeatureLayerInfo? = null
            featureLayers.forEach {
                when (it.label) {
                    "Model" -> {
                        modelLayer = it
                    }
                    "Stationing" -> {
                        stationingLayer = it
                    }
                    else -> {
                        orderedFeatureLayers.add(it)
                    }
                }
            }
            if (stationingLayer != null) {
                // Stationing is inserted at the front first, and then Model is inserted ahead of
                // it. For example, [A, Model, B, Stationing] becomes [Model, Stationing, A, B]. If
                // several entries share one of these labels, only the last one is kept.
                orderedFeatureLayers.add(0, stationingLayer!!)
            }
            if (modelLayer != null) {
                orderedFeatureLayers.add(0, modelLayer!!)
            }
            // The caller's list is reordered in place, so any other reference to it sees the new
            // order.
            featureLayers.clear()
            featureLayers.addAll(orderedFeatureLayers)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureLayerViewHolder {
            val inflatedView =
                parent.inflate(R.layout.recyclerview_feature_layer_item, false)
            return FeatureLayerViewHolder(inflatedView)
        }

        override fun getItemCount(): Int {
            return featureLayers.size
        }

        override fun onBindViewHolder(holder: FeatureLayerViewHolder, position: Int) {
            val featureLayerInfo = featureLayers[position]
            holder.setText(featureLayerInfo.label)
            holder.setOnClickListener(this)
            // A layer with no state entry is left untouched, so a recycled row keeps whatever
            // colour and typeface it last had.
            if (mapViewModel.gisLayerEnabledStateMap.containsKey(featureLayerInfo.label)) {
                val enabled =
                    mapViewModel.gisLayerEnabledStateMap[featureLayerInfo.label]!!

                holder.setActive(enabled)
            }
        }

        override fun onClick(v: View?) {
            // The last layer whose label matches the clicked view's tag is selected
            var selectedLayer: FeatureLayerInfo? = null
            for (feature in featureLayers) {
                // The match is against the tag that setText sets to the label. If labels repeat,
                // the last matching layer wins, and an unmatched click leaves this null.
                if (v?.tag == feature.label) {
                    selectedLayer = feature
                }
            }
            val operationalLayers =
                mapView?.map?.operationalLayers
            // The row is highlighted only when the click turns a layer on. Turning a layer off, an
            // unknown label, a null state or a missing map all clear the highlight.
            val shouldHighlightEntry: Boolean = if (selectedLayer != null &&
                operationalLayers != null
            ) {
                if (mapViewModel.gisLayerEnabledStateMap.containsKey(selectedLayer.label)
                ) {
                    val layerEnabled =
                        (mapViewModel.gisLayerEnabledStateMap[selectedLayer.label])
                    // A null stored state counts as not enabled, but nothing is changed on the
                    // map.
                    if (layerEnabled == null) {
                        false
                    } else if (layerEnabled) {
                        log {
                            "Going to delete feature layer. Label: ${selectedLayer}. Operational Layers: ${operationalLayers.size}"
                        }
                        val urlIds = (mapViewModel.gisLayerUrlIds[selectedLayer.toString()])
                            as ArrayList<String>?
                        log { "Url Ids: $urlIds" }
                        if (urlIds != null) {
                            for (id in urlIds) {
                                // Each stored id is checked against every operational layer.
                                // Removal goes through the iterator so the list can shrink while
                                // it is being walked.
                                val each = operationalLayers.iterator()
                                while (each.hasNext()) {
                                    val operationalLayer = each.next()
                                    if (id == operationalLayer.id) {
                                        log {
                                            "Removing layer $id from ${selectedLayer.label}"
                                        }
                                        each.remove()
                                    }
                                }
                            }
                        }
                        val urlIds2 = (mapViewModel.gisLayerUrlIds[selectedLayer.toString()])
                            as ArrayList<String>?
                        urlIds2?.clear()



                        // The state is set to false after removal, so the next click re-creates
                        // the layers with new ids.
                        mapViewModel.gisLayerEnabledStateMap[selectedLayer.label] =
                            false
                        false
                    } else {
                        // This is recorded only when a layer is turned on, not when it is turned
                        // off.
                        lastGISLayerClickedOn = selectedLayer.label
                        log {
                            "Going to create feature layer. Label: ${selectedLayer}. Operational Layers: ${operationalLayers.size}"
                        }

                        val fLayers = arrayListOf<FeatureLayer>()
                        val newIds = arrayListOf<String>()
                        val newUrls = arrayListOf<String>()
                        // Each URL is trimmed with fullTrim both for the feature table and for the
                        // stored URL list, so the two stay equal.
                        selectedLayer.urls.forEach { url ->
                            log { "Adding feature layer for url: $url" }
                            val serviceFeatureTable =
                                ServiceFeatureTable(fullTrim(url))
                            val featureLayer = FeatureLayer(serviceFeatureTable)

                            //We want to maintain a way to delete each related layer from the map. So let's maintain the ids for clearing later on
                            val id = UUID.randomUUID().toString()
                            log {
                                "Created random uuid: $id for layer label: ${selectedLayer.label}" + "ops layers size: ${operationalLayers.size}"
                            }
                            newIds.add(id)

                            newUrls.add(fullTrim(url))

                            featureLayer.id = id

                            fLayers.add(featureLayer)

                        }
                        // One FeatureLayer is stored per URL, and it replaces any earlier list for
                        // the label.
                        mapViewModel.gisLayerDataMap[selectedLayer.label] =
                            fLayers


                        //If we need to specify a special rendering order different from the default, here's where we do it
                        if (selectedLayer.label == "Model") {
                            // Model layers are inserted ahead of the existing operational layers
                            // as a block in URL order. All other layers are appended after the
                            // current ones.
                            operationalLayers.addAll(0, fLayers)
                        } else {
                            operationalLayers.addAll(fLayers)
                        }



                        // The state is set to true once the layers are on the map, so the next
                        // click on this row takes the removal branch.
                        mapViewModel.gisLayerEnabledStateMap[selectedLayer.label] =
                            true

                        val updateUrlsAndIdsForLayer = {
                            val urls = (mapViewModel.gisLayerUrlIds[selectedLayer.label]) as ArrayList<String>?

                            if (urls != null) {
                                log {
                                    "Adding ids: ${newIds.joinToString(separator = ",")}"
                                }
                                urls.clear()
                                urls.addAll(newIds)

                                val urls2 = (mapViewModel.gisLayerUrls[selectedLayer.label]) as ArrayList<String>?
                                if (urls2 != null) {
                                    urls2.clear()
                                    urls2.addAll(newUrls)
                                }
                            }

                            if (urls == null) {
                                mapViewModel.gisLayerUrlIds[selectedLayer.label] = newIds
                                mapViewModel.gisLayerUrls[selectedLayer.label] = newUrls
                            }
                        }
                        // If an id list is already stored for this label, it is cleared and
                        // refilled in place, so the same list instance stays in the map. Otherwise
                        // the lambda stores the new lists.
                        val urls = (mapViewModel.gisLayerUrlIds[selectedLayer.label]) as ArrayList<String>?
                        if (urls != null) {
                            log {
                                "Ids currently present: ${
                                    urls.joinToString(
                                        ","
                                    )
                                }"
                            }
                            urls.clear()
                            urls.addAll(newIds)

                            val urls2 = (mapViewModel.gisLayerUrls[selectedLayer.label]) as ArrayList<String>?
                            if (urls2 != null) {
                                urls2.clear()
                                urls2.addAll(newUrls)
                            }
                        } else {
                            // This runs only when no id list is stored for the label, so newIds
                            // and newUrls become the stored entries.
                            updateUrlsAndIdsForLayer.invoke()
                        }
                        true
                    }
                } else {
                    // If the label has no enabled-state entry, the click shows an error and
                    // changes nothing on the map.
                    toastError("Layer info invalid.")
                    val gson =
                        GsonBuilder().setPrettyPrinting().create()
                    log {
                        "SelectedLayer missing values when clicked. " +
                                "Selected: ${(gson.toJson(selectedLayer))}. " +
                                "Ops layer: ${(gson.toJson(operationalLayers))}"
                    }
                    false
                }
            } else false
            // The clicked row is restyled directly here, because onBindViewHolder applies the
            // state only when the row is rebound.
            if (shouldHighlightEntry) {
                v?.let { view ->
                    val item = view.findViewById<TextView>(R.id.outline_title)
                    item?.setTextColor(
                        ContextCompat.getColor(
                            App.ctx, R.color.onstation_green
                        )
                    )
                    item?.setTypeface(item.typeface, Typeface.BOLD)
                }
            } else {
                v?.let { view ->
                    val item = view.findViewById<TextView>(R.id.outline_title)
                    item?.setTextColor(
                        ContextCompat.getColor(
                            App.ctx, R.color.white
                        )
                    )
                    item?.setTypeface(null, Typeface.NORMAL)
                }
            }
            // The analytics event is recorded on every click, including clicks that match no layer
            // or hit the invalid-info path.
            val tb = TinyDB(App.ctx)
            val userEmail = tb.getString(getString(R.string.logged_in_user))
            val currentProjectName =
                TinyDB(App.ctx).getString(
                    stringRes(
                        R.string.current_project_name
                    )
                )
            val organization =
                SharedPrefUtils.getStringData(
                    activity,
                    "organizationName"
                )
            val event =
                AnalyticsEvent.builder().name("Map Layers Viewed")
                    .addProperty(
                        "Project Name", currentProjectName
                    ).addProperty(
                        "Company", organization
                    ).addProperty(
                        "User Email", userEmail
                    ).build()
            Amplify.Analytics.recordEvent(event)
            log { "Event recorded: $event" }
        }

        inner class FeatureLayerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
            fun setText(text: String) {
                val item = v.findViewById<TextView>(R.id.outline_title)
                item.text = text
                // The tag is the label, which onClick compares against feature labels.
                v.tag = text
            }

            fun setOnClickListener(listener: View.OnClickListener) {
                v.setOnClickListener(listener)
            }

            /**
             * A null state leaves the current style unchanged.
             */
            fun setActive(active: Boolean?) {
                if (active != null) {
                    if (active) {
                        val item = v.findViewById<TextView>(R.id.outline_title)
                        item?.setTextColor(
                            ContextCompat.getColor(
                                App.ctx, R.color.onstation_green
                            )
                        )
                        item?.setTypeface(item.typeface, Typeface.BOLD)
                    } else {
                        val item = v.findViewById<TextView>(R.id.outline_title)
                        item?.setTextColor(
                            ContextCompat.getColor(
                                App.ctx, R.color.white
                            )
                        )
                        item?.setTypeface(null, Typeface.NORMAL)
                    }
                }
            }
        }
    }

    var mostRecentClickedAlignment: String? = null
    inner class SingleChoiceAdapter(
        val singleChoiceOptions: ArrayList<String>
    ) : RecyclerView.Adapter<SingleChoiceAdapter.SingleChoiceVH>() {
        init {
            // This is reset to empty every time an adapter is created. onBindViewHolder colours
            // green only the option equal to this value.
            mostRecentClickedAlignment = ""
            runDebug {
                log {
                    "SingleChoice. Current: ${mapViewModel.currentAlignment.value}. Ops: ${
                        singleChoiceOptions.joinToString(
                            ","
                        )
                    }. mostRecentClickedAlignment: $mostRecentClickedAlignment"
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleChoiceVH {
            val inflatedView =
                parent.inflate(R.layout.recyclerview_alignment_dialog_item)
            return SingleChoiceVH(inflatedView)
        }

        override fun getItemCount(): Int {
            return singleChoiceOptions.size
        }

        override fun onBindViewHolder(holder: SingleChoiceVH, position: Int) {
            val opt = singleChoiceOptions[position]
            holder.setText(opt)
            holder.setEnabled(
                mostRecentClickedAlignment == opt
            )
        }

        inner class SingleChoiceVH(val v: View) : RecyclerView.ViewHolder(v) {
            private val alignmentLabel: TextView = v.findViewById(R.id.alignment)
            var alignment = ""

            init {
                // The listener is attached once per holder and reads alignment when the click
                // happens, so a recycled holder reports the option it is currently bound to.
                v.setOnClickListener {
                    log { "Clicked on $alignment item" }
                    // Only the shared alignment value is updated here. Row colours are not
                    // refreshed by this click.
                    mapViewModel.currentAlignment.value = alignment
                }
            }

            fun setText(alignment: String) {
                this.alignment = alignment
                alignmentLabel.text = alignment
            }

            fun setEnabled(isEnabled: Boolean) {
                if (isEnabled) {
                    alignmentLabel.setTextColor(
                        ActivityCompat.getColor(
                            App.ctx,
                            com.nordara.onstation.R.color.onstation_green
                        )
                    )
                } else {
                    alignmentLabel.setTextColor(
                        ActivityCompat.getColor(
                            App.ctx, com.nordara.onstation.R.color.white
                        )
                    )
                }
            }
        }
    }


}
