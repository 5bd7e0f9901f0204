/*
 * Restores the map's top bar buttons in place of the edit-flag title once the flag editor closes.
 */
package com.nordara.onstation.ui.map

import android.content.DialogInterface

internal class EditFlagDismissListener(private val outer: EditFlagClickListener): DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        outer.outer.outer.mapFragment.revertEditFlagDetailsTitleToTopBarButtons()
    }
}
