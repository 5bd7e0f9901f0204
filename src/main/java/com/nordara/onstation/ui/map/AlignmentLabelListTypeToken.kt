/*
 * Gson type token for reading a nullable list of AlignmentIndex entries.
 */
package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.AlignmentIndex

class AlignmentLabelListTypeToken : TypeToken<List<AlignmentIndex>?>() {

}
