/*
 * Builds a log line with the URL id list's size, read when invoked rather than when constructed.
 */
package com.nordara.onstation.ui.map

class CurrentUrlIdsSizeMessage(
    private val thisApply: ArrayList<String>
) : () -> String {
    override fun invoke() = "adding layers to viewmodel url ids, current size: ${thisApply.size}"
}
