package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.dynamodb.FlagModelAWS

/**
 * Gson type token for reading one FlagModelAWS from JSON.
 */
class FlagModelTypeToken: TypeToken<FlagModelAWS>()
