/*
 * An AndroidX ViewModel subclass whose body is empty, holding no state.
 */
package com.nordara.onstation.ui.support

import androidx.lifecycle.ViewModel

class SupportViewModel : ViewModel() {
}
