package com.nordara.onstation.utils

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher

/**
 * Watch input text, and format it with hyphens
 */
class HyphenatingTextWatcher : TextWatcher {
    /**
     * A hyphen is appended when the length reaches 4 or 9, e.g. typing 1234 gives "1234-", and
     * later "1234-5678-".
     */
    private var deletingHyphen = false
    private var deletingBackward = false
    private var hyphenStart = -1
    private var isFormatting = false

    private var firstHyphenIndex = 4
    private var secondHyphenIndex = 9

    override fun afterTextChanged(s: Editable?) {
        // Edits made here fire the watcher again; this flag stops that recursion.
        if (isFormatting) return
        isFormatting = true

        //if the user deleted a hyphen, also delete the character before or after it
        if(deletingHyphen && hyphenStart > 0) {
            if (deletingBackward) {
                if(hyphenStart - 1 < s!!.length) {
                    // Backspace over a hyphen also removes the character before it, e.g. "1234-"
                    // becomes "123".
                    s.delete(hyphenStart -1, hyphenStart)
                }
            }
            else if(hyphenStart < s!!.length) {
                s.delete(hyphenStart, hyphenStart + 1);
            }
        }

        //if the input string reaches 'firstHyphenIndex' or 'secondHyphenIndex', auto add a hyphen to the end "-"
        if(s!!.length == firstHyphenIndex || s.length == secondHyphenIndex) {
            s.append("-")
        }
        isFormatting = false //end format action
    }

    override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
    ) {
        // check if the user is deleting the hyphen
        if (isFormatting) return
        val startSel: Int = Selection.getSelectionStart(s)
        val endSel: Int = Selection.getSelectionEnd(s)

        //count = 1 means there is 1 character being deleted in the sequence
        //after = 0 means there are 0 new characters being added
        // "-" <- we are checking to see if the character being deleted is a hyphen
        if (s!!.length > 1 && (count == 1) && (after == 0) && s[start] == '-' && startSel == endSel) {
            deletingHyphen = true
            hyphenStart = start
            // Check if the user is deleting forward or backward
            if (startSel == start + 1) deletingBackward = true else deletingBackward = false
        } else {
            deletingHyphen = false
        }
    }

    override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
    ) {
    }
}
