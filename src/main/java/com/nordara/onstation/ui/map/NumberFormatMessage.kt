/*
 * Function object that returns a fixed number-format exception message ending in a newline.
 */
package com.nordara.onstation.ui.map

internal object NumberFormatMessage : () -> String {
    override fun invoke(): String = "@7890 number format exception\n"
}
