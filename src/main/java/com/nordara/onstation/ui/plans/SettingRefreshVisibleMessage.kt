/*
 * Returns the fixed text about setting refresh visibility to visible.
 */
package com.nordara.onstation.ui.plans

internal object SettingRefreshVisibleMessage : () -> String {
    override fun invoke() = "setting refresh vis to visible"
}
