package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.dynamodb.FlagModelAWS

/**
 * Subclass captures FlagModelAWS as a generic type that Gson can read.
 */
class FlagModelTypeToken: TypeToken<FlagModelAWS>()
