/*
 * Captures the generic type List<AlignmentIndex> so Gson can deserialize a JSON array into it.
 */
package com.nordara.onstation.ui.map

import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.AlignmentIndex

class AlignmentLabelListType : TypeToken<List<AlignmentIndex>>()
