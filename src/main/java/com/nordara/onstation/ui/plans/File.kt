/*
 * Pairs a full path string with the level that the file sits at.
 */
package com.nordara.onstation.ui.plans

data class File (val fullPath: String, val levelFileIsAt: Int)
