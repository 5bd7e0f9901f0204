/*
 * Function object that returns one fixed message string when invoked.
 */
package com.nordara.onstation.ui.map

object SavedFlagUserBroadcastMessage : () -> String {
    override fun invoke(): String {
        return "saved flag user broadcast"
    }
}
