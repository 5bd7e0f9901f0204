/*
 * Holds one support list row: its text, click handler and icon resources.
 */
package com.nordara.onstation.ui.test

import android.view.View

class SupportListItemData(val textContent: String, val clickListener: View.OnClickListener, val rightIcon: Int, val leftIcon: Int? = null)
