/*
 * Deferred message text, for example id 7 with no exception gives "7 errored, null".
 */
package com.nordara.onstation.ui.home

internal class ErrorMessage(private val id: Int, private val ex: Exception?) : () -> String {
    override fun invoke(): String {
        return "$id errored, ${ex?.message}"
    }
}
