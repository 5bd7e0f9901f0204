/*
 * Returns the fixed text about setting refresh visibility to gone.
 */
package com.nordara.onstation.ui.plans

internal object SettingRefreshGoneMessage : () -> String {
    override fun invoke() = "setting refresh vis to gone"
}
