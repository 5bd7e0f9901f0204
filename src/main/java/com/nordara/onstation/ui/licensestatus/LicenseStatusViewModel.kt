/*
 * Empty ViewModel with no state or behavior of its own.
 */
package com.nordara.onstation.ui.licensestatus

import androidx.lifecycle.ViewModel

class LicenseStatusViewModel : ViewModel()
