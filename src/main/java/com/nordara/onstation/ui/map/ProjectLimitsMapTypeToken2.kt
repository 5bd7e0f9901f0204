/*
 * Gson type token with the same map-of-integer-lists type as ProjectLimitsMapTypeToken.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class ProjectLimitsMapTypeToken2 : TypeToken<LinkedTreeMap<String, List<Int>>?>() {

}
