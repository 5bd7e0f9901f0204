/*
 * emphasizeText("x") returns "<b>x</b>"; the text goes in unescaped, so any tags inside it are
 * still read as markup.
 */
package com.nordara.onstation

/**
 * Small HTML helpers for text shown through Html.fromHtml.
 */
object AndroidUtils {
    fun emphasizeText(text: String): String = "<b>$text</b>"

    fun newLine(): String = "<br>"
}
