/*
 * Gson type token for a nullable, string-keyed map whose values are AlignmentIndex lists.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.AlignmentIndex

class AlignmentMapTypeToken : TypeToken<LinkedTreeMap<String, List<AlignmentIndex>>?>() {

}
