package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the List<Double?> type argument available to Gson at runtime.
 */
class DoubleListTypeToken : TypeToken<List<Double?>?>()
