/*
 * Supplies a fixed log message about the map held in the view model.
 */
package com.nordara.onstation.ui.map

object MapViewModelNullMessage : () -> String {
  override fun invoke(): String {
    return "map in viewmodel is not null in onViewCreated"
  }
}
