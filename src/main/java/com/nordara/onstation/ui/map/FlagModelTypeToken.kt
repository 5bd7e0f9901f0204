package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.dynamodb.FlagModelAWS

/**
 * Subclass captures FlagModelAWS as a generic type that Gson can read.
 * Gson type token for reading one FlagModelAWS from JSON.
 */
class FlagModelTypeToken: TypeToken<FlagModelAWS>()
