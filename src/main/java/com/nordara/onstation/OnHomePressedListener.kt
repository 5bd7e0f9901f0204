package com.nordara.onstation

/**
 * Listener for whether the home button has been pressed within the application
 */

interface OnHomePressedListener {
    /**
     * Called when the home button is pressed inside the application.
     */
    fun onHomePressed()
}
