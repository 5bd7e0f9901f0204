/*
 * Percent-encodes a string for use in URLs. URLEncoder with UTF-8 escapes it first, and literal
 * replacements then rewrite the rest, above all the "+" that stands for a space and the "*" that
 * URLEncoder leaves as it is.
 */
package com.nordara.onstation.utils

import java.net.URLEncoder

class Encoder {
    companion object {
        fun encode(string: String): String {
            var encodedInput: String = URLEncoder.encode(string, "utf-8")

            // Only spaces appear as "+" at this point, because a literal "+" was already escaped
            // to %2B; e.g. "a b*" becomes "a+b*" and then "a%20b%2A".
            encodedInput = encodedInput.replace("+", "%20")
            encodedInput = encodedInput.replace("&", "%26")
            encodedInput = encodedInput.replace("!", "%21")
            encodedInput = encodedInput.replace("*", "%2A")
            encodedInput = encodedInput.replace("\'", "%27")
            encodedInput = encodedInput.replace("(", "%28")
            encodedInput = encodedInput.replace(")", "%29")
            encodedInput = encodedInput.replace(";", "%3B")
            encodedInput = encodedInput.replace(":", "%3A")
            encodedInput = encodedInput.replace("@", "%40")
            encodedInput = encodedInput.replace("?", "%3F")
            encodedInput = encodedInput.replace("=", "%3D")
            encodedInput = encodedInput.replace("$", "%24")
            encodedInput = encodedInput.replace("#", "%23")
            encodedInput = encodedInput.replace("[", "%5B")
            encodedInput = encodedInput.replace("]", "%5D")

            return encodedInput
        }

        fun decode(string: String) {

        }
    }
}
