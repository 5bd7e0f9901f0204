/*
 * Keeps only letters and hyphens from text entered into a field, either by deleting the others
 * from a spannable source in place or by copying the kept characters into a new string.
 */
package com.nordara.onstation.utils

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

class LettersAndHyphensOnlyInputFilter: InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {


        if (source is SpannableStringBuilder) {
            // Walks from end back to start, so each deletion shifts only characters already
            // checked.
            for (i in end - 1 downTo start) {
                val currentChar = source[i]
                if(Character.isLetter(currentChar) || currentChar == '-') continue
                    source.delete(i,i+1)
            }
            return source
        } else {
            // Other sources are copied; for example, "a1-b" becomes "a-b".
            val filteredStringBuilder = StringBuilder()
            for (i in start until end) {
                val currentChar = source[i]
                if(Character.isLetter(currentChar) || currentChar == '-')
                    filteredStringBuilder.append(currentChar)
            }
            return filteredStringBuilder.toString()
        }
    }
}
