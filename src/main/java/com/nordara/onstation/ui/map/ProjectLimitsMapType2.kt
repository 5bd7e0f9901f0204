/*
 * Captures the same map type, string keys to integer lists, for Gson deserialization into a
 * LinkedTreeMap.
 */
package com.nordara.onstation.ui.map

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class ProjectLimitsMapType2 : TypeToken<LinkedTreeMap<String, List<Int>>>()
