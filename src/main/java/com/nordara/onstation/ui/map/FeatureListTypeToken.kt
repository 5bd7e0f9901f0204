/*
 * Gson type token for a nullable list of FeatureLayerInfo entries.
 */
package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken

class FeatureListTypeToken : TypeToken<List<MapFragment.FeatureLayerInfo>?>() {

}
