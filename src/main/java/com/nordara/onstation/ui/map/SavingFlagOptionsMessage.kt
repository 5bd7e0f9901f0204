/*
 * Supplies a fixed log message about saving flag options when invoked.
 */
package com.nordara.onstation.ui.map

object SavingFlagOptionsMessage : () -> String {
  override fun invoke(): String {
    return "saving flag options"
  }
}
