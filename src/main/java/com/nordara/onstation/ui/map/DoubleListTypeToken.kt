package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for reading a JSON array as List<Double>.
 * Subclassing keeps the List<Double> type argument available to Gson at runtime.
 */
class DoubleListTypeToken: TypeToken<List<Double>>()
