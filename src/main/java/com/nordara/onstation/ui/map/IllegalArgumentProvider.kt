/*
 * Function object that hands back the stored IllegalArgumentException on every invocation.
 */
package com.nordara.onstation.ui.map

class IllegalArgumentProvider (private val exception: IllegalArgumentException) : () -> IllegalArgumentException {
  override fun invoke(): IllegalArgumentException {
    return exception
  }
}
