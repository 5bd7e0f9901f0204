/*
 * Supplies a fixed log message about illegal arguments with the graphics overlay.
 */
package com.nordara.onstation.ui.map

object IllegalArgOverlayMessage : () -> String {
  override fun invoke(): String {
    return "illegal arg exceptions with graphics overlay"
  }
}
