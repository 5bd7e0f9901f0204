package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for reading a JSON array as List<Double>.
 */
class DoubleListTypeToken: TypeToken<List<Double>>()
