/*
 * Passes when the input is null or has at least one non-whitespace character.
 */
package com.nordara.onstation.utils.validation

import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation

class NonEmptyValidator : SimpleCustomValidation {
    override fun compare(input: String?): Boolean {
        return if (input == null) true else input.trim().isNotEmpty()
    }
}
