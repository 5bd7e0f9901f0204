/*
 * Supplies a fixed log line reporting creation of the OnStation folder under Pictures.
 */
package com.nordara.onstation.ui.map

object CreatingPicturesFolderMessage : () -> String {
    override fun invoke() = "creating OnStation folder in Pictures/"
}
