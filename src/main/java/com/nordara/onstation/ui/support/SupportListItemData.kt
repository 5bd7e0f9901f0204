/*
 * Row model for the support lists: a label, a click action, a right icon id and an optional left
 * icon id.
 */
package com.nordara.onstation.ui.support

import android.view.View

class SupportListItemData(
        val textContent: String,
        val clickListener: View.OnClickListener,
        val rightIcon: Int,
        val leftIcon: Int? = null
)
