package com.nordara.onstation

/**
 * Converts dp to pixels at the device density, like Int.px: getDp(10) is 27 at density 2.75.
 */
fun getDp(dp: Int): Int = dp.px
