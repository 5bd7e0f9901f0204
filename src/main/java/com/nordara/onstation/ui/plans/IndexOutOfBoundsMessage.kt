/*
 * A lambda object that returns a fixed message naming an index-out-of-bounds catch block.
 */
package com.nordara.onstation.ui.plans

object IndexOutOfBoundsMessage : () -> Any {
    override operator fun invoke() = "Index out of bounds exception catch block"
}
