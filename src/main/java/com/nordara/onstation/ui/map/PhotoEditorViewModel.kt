/*
 * Holds whether the user explicitly chose an alignment, kept across configuration changes and
 * starting false.
 */
package com.nordara.onstation.ui.map

import androidx.lifecycle.ViewModel

class PhotoEditorViewModel : ViewModel() {
    var userExplicitlyChoseAlignment = false
}
