/*
 * Captures a map type from string keys to integer lists, so Gson can deserialize into a
 * LinkedTreeMap.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class ProjectLimitsMapType1 : TypeToken<LinkedTreeMap<String, List<Int>>>()
