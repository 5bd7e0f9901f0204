/*
 * Validates that the trimmed input has at least six characters and, as a side effect, moves an
 * optional icon by scaling its end margin. Non-null input first multiplies the margin by five;
 * valid or null input then divides it by five. The two flags let each move run only when the other
 * move ran last, so repeated checks do not keep scaling the margin.
 */
package com.nordara.onstation.utils.validation

import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation

class PasswordLengthValidator : SimpleCustomValidation {

    /**
     * Each move sets its own flag and clears the other's, so the icon alternates between the two
     * positions and each move runs once per switch.
     */
    var movedToLeft = false
    var movedToRight = false
    /**
     * Stays null until setPasswordIcon gets a non-null view; while null, compare only validates
     * and moves nothing.
     */
    private var showPasswordIcon: ImageView? = null

    override fun compare(input: String?): Boolean {
        if (input == null) {
            showPasswordIcon?.let { moveToRight(it) }
            return true
        } else {
            // Any non-null input moves left first, so a valid input moves left and then right
            // within the same call.
            showPasswordIcon?.let { moveToLeft(it) }
            // Whitespace is trimmed before counting, so "  abc  " counts as 3 and fails.
            if (input.trim().length < 6) {
                return false
            } else {
                showPasswordIcon?.let { moveToRight(it) }
                return true
            }
        }
    }

    fun setPasswordIcon(icon: ImageView?) {
        icon?.apply { showPasswordIcon = icon }
    }

    fun moveToLeft(imageView: ImageView) {
        if (movedToLeft.not()) {
            // The cast needs the icon to sit in a ConstraintLayout; any other parent type throws
            // ClassCastException.
            val params = imageView.layoutParams as ConstraintLayout.LayoutParams
            // An end margin of 8 px becomes 40 px here; a later moveToRight brings 40 back to 8.
            params.marginEnd = params.marginEnd * 5
            // The params are assigned back so the view lays itself out again with the new margin.
            imageView.layoutParams = params
            movedToLeft = true
            movedToRight = false
        }
    }

    fun moveToRight(imageView: ImageView) {
        if (movedToRight.not()) {
            val params = imageView.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = params.marginEnd / 5
            imageView.layoutParams = params
            movedToRight = true
            movedToLeft = false
        }
    }
}
