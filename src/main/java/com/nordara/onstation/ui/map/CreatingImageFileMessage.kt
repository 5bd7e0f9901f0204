/*
 * Supplies a fixed log line reporting that an image file is being created.
 */
package com.nordara.onstation.ui.map

object CreatingImageFileMessage : () -> String {
    override fun invoke() = "creating image file"
}
