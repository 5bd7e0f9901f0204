/*
 * Captures a map type from string keys to AlignmentIndex lists, letting Gson deserialize JSON
 * objects into a LinkedTreeMap.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.AlignmentIndex

class AlignmentMapType : TypeToken<LinkedTreeMap<String, List<AlignmentIndex>>>()
