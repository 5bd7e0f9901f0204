/*
 * Gson type token for a nullable, string-keyed map of integer lists.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class ProjectLimitsMapTypeToken : TypeToken<LinkedTreeMap<String, List<Int>>?>() {

}
