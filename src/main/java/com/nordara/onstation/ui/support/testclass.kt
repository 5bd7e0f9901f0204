/*
 * Row-shaped holder with a label, a click listener, an icon id and optional text.
 */
package com.nordara.onstation.ui.support

import android.view.View

class testclass(
    val textContent: String,
    val clickListener: View.OnClickListener,
    val rightIcon: Int,
    val text: String? = null
)
