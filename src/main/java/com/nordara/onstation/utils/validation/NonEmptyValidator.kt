package com.nordara.onstation.utils.validation

import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation

class NonEmptyValidator : SimpleCustomValidation {
    override fun compare(stringy: String?): Boolean {
        // Null passes; whitespace-only text fails.
        return if (stringy == null) true else stringy.trim().isNotEmpty()
    }
}
