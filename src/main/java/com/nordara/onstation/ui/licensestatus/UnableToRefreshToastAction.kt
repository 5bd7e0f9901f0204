/*
 * Suspending wrapper that shows one fixed refresh-failure error toast.
 */
package com.nordara.onstation.ui.licensestatus

import com.nordara.onstation.toastError

internal class UnableToRefreshToastAction {
    suspend fun show() {
        toastError("Unable to refresh page. Please hit back and return to this page.")
    }
}
